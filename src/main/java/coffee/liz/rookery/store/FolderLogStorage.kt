package coffee.liz.rookery.store

import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/**
 * Replicate over a shared folder as an append-only log — multi-master, never
 * overwrites or deletes.
 *
 * Layout under the root:
 *
 *     <root>/devices/<node>/ops-NNNNNN.jsonl
 *
 * Each machine appends ONLY to its own `devices/<ownNode>/` directory and reads
 * everybody's. Segments roll at [segmentBytes]; files are never rewritten. A
 * byte-offset watermark per segment means [readNew] returns ONLY new ops.
 * [readNew] consumes only complete `\n`-terminated lines and advances the
 * watermark just past the last newline, so partial tails are re-read next sync.
 */
class FolderLogStorage(
    private val root: Path,
    private val nodeId: String,
    private val segmentBytes: Long = 8L * 1024 * 1024,
) : LogStorage {

    private val devices = root.resolve("devices")
    private val ownDir = devices.resolve(nodeId).also { Files.createDirectories(it) }

    /** Bytes already consumed per segment — the incremental-read watermark. */
    private val offsets = HashMap<Path, Long>()

    private fun currentSegment(): Path {
        val segs = ownDir.listDirectoryEntries("ops-*.jsonl").sorted()
        val last = segs.lastOrNull()
        // The size check happens before writing, so one append can push a segment past
        // segmentBytes.
        if (last != null && Files.size(last) < segmentBytes) return last
        // New segment: one past the highest index we have (or 1 if none).
        val n = last?.name?.removePrefix("ops-")?.removeSuffix(".jsonl")?.toIntOrNull() ?: 0
        return ownDir.resolve("ops-${(n + 1).toString().padStart(6, '0')}.jsonl")
    }

    override fun append(lines: List<String>) {
        if (lines.isEmpty()) return
        // Every line, including the last, ends in a newline, so readers only ever see whole lines.
        val bytes = (lines.joinToString("\n") + "\n").toByteArray(Charsets.UTF_8)
        val seg = currentSegment()
        Files.newByteChannel(seg, StandardOpenOption.CREATE, StandardOpenOption.APPEND,
            StandardOpenOption.WRITE).use { ch ->
            val buf = ByteBuffer.wrap(bytes)
            // A channel write may take only part of the buffer, so loop until it is drained.
            while (buf.hasRemaining()) ch.write(buf)
            (ch as? FileChannel)?.force(false) // flush
        }
        // Moves the watermark past this node's own write, so readNew does not return it.
        offsets[seg] = (offsets[seg] ?: 0L) + bytes.size
    }

    override fun readNew(): List<String> {
        if (!Files.exists(devices)) return emptyList()
        val out = ArrayList<String>()
        // Devices and segments are read in sorted name order, so the same files always yield the
        // same order.
        for (devDir in devices.listDirectoryEntries().filter { Files.isDirectory(it) }.sorted()) {
            for (seg in devDir.listDirectoryEntries("ops-*.jsonl").sorted()) {
                // Watermarks live only in memory, so a new instance starts at 0 and returns every
                // op again.
                val from = offsets[seg] ?: 0L
                val size = Files.size(seg)
                if (size <= from) continue
                RandomAccessFile(seg.toFile(), "r").use { f ->
                    f.seek(from)
                    val buf = ByteArray((size - from).toInt())
                    f.readFully(buf)
                    // Only consume complete lines; advance past the last newline.
                    val lastNl = buf.lastIndexOf('\n'.code.toByte())
                    if (lastNl >= 0) {
                        val complete = String(buf, 0, lastNl, Charsets.UTF_8)
                        // Blank lines are dropped.
                        complete.split('\n').filter { it.isNotBlank() }.forEach { out.add(it) }
                        offsets[seg] = from + lastNl + 1
                    }
                    // else: no newline yet — a partial tail; leave it for the next read.
                }
            }
        }
        return out
    }
}
