package coffee.liz.rookery.store

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

/**
 * File-backed content-addressed blob store. Blobs are hashed with SHA-256 and
 * named `<sha256>.<ext>`, so identical content is stored once and the name is
 * stable. Blobs live in a `blobs/` dir under the root.
 *
 * Writes are atomic (temp file then move).
 */
class FolderBlobStore(root: Path) : BlobStore {

    private val dir: Path = root.resolve("blobs").also { Files.createDirectories(it) }

    override fun put(bytes: ByteArray, ext: String): String {
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
        // Lowercased and reduced to letters and digits, so "..JPG" becomes "jpg"; an empty result
        // becomes "bin".
        val safeExt = ext.lowercase().filter { it.isLetterOrDigit() }.ifEmpty { "bin" }
        val name = "$sha.$safeExt"
        val path = dir.resolve(name)
        // Same hash means same content, so an existing file is never rewritten.
        if (!Files.exists(path)) {
            // A partial write lands under the dot-prefixed temp name and never under the blob
            // name.
            val tmp = dir.resolve(".$name.tmp")
            Files.write(tmp, bytes)
            Files.move(tmp, path, StandardCopyOption.ATOMIC_MOVE)
        }
        return name
    }

    override fun get(name: String): ByteArray? {
        // Reject path traversal: a blob name is a flat filename, never a path.
        if (name.contains('/') || name.contains("..")) return null
        val path = dir.resolve(name)
        return if (Files.exists(path)) Files.readAllBytes(path) else null
    }
}
