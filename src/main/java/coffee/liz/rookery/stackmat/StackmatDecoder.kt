package coffee.liz.rookery.stackmat

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Decodes Stackmat timer audio at 1200 baud into packets, and calls onPacket once for each packet
 * whose checksum matches.
 */
class StackmatDecoder(sampleRate: Int, private val onPacket: (StackmatPacket) -> Unit) {
    // Samples per bit at 1200 baud.
    private val samplesPerBit = sampleRate / 1200.0
    // Each sample is compared with the one about a third of a bit earlier, so
    // level changes show up as large differences regardless of DC offset.
    private val ringLength = maxOf(1, (samplesPerBit / 3).toInt())
    private val ring = FloatArray(ringLength)
    private var ringAt = 0
    private var peak = 0f
    private var level = false
    private var run = 0L
    // The line level between bytes. A run of 12 or more bit times marks an idle
    // gap and sets this level.
    private var idle: Boolean? = null
    private val bits = ArrayList<Boolean>(32)

    // The most recently decoded bytes, enough to hold one packet.
    private val tail = ArrayList<Int>(12)

    val signal: Float get() = peak

    fun feed(samples: FloatArray, count: Int = samples.size) {
        for (i in 0 until count) {
            val s = samples[i]
            val x = s - ring[ringAt]
            ring[ringAt] = s
            ringAt = (ringAt + 1) % ringLength
            // The peak decays slowly, so the 40% threshold below follows the signal's volume.
            // Staying between the two thresholds keeps the current level.
            peak = maxOf(peak * 0.99995f, abs(x))
            run++
            if (peak > 0.02f) {
                val next = when {
                    x > peak * 0.4f -> true
                    x < -peak * 0.4f -> false
                    else -> level
                }
                if (next != level) {
                    runEnded(level, run)
                    level = next
                    run = 0
                }
            }
            // This fires once, at exactly 12 bit times, so a packet's last byte is decoded during
            // the gap instead of waiting for the next edge.
            if (run == (samplesPerBit * 12).toLong()) runEnded(level, run, still = true)
        }
    }

    private fun runEnded(lvl: Boolean, samples: Long, still: Boolean = false) {
        // At 44100 Hz a bit is 36.75 samples, so a 110-sample run counts as 3 bits.
        val n = (samples / samplesPerBit).roundToInt()
        if (n >= 12) {
            // The last byte's trailing idle-level bits merge into the gap. Padding with ten idle
            // bits completes that frame, and drain skips the surplus.
            if (idle == lvl && bits.isNotEmpty()) {
                repeat(10) { bits.add(lvl) }
                drain()
            }
            idle = lvl
            bits.clear()
            return
        }
        if (still) return
        val rest = idle ?: return
        // Idle-level runs before a start bit are line noise, not data.
        if (n != 0 && (bits.isNotEmpty() || lvl != rest)) {
            repeat(n) { bits.add(lvl) }
            drain()
        }
    }

    // Ten bits to a byte: a start bit (opposite the idle level), eight data bits
    // least significant first, and a stop bit at the idle level. A bad frame
    // drops the buffered bits and the idle level.
    private fun drain() {
        val rest = idle ?: return
        while (bits.size >= 10) {
            if (bits[0] == rest || bits[9] != rest) { bits.clear(); idle = null; return }
            var byte = 0
            // A data bit at the idle level reads as 1.
            for (k in 0 until 8) if (bits[1 + k] == rest) byte = byte or (1 shl k)
            repeat(10) { bits.removeAt(0) }
            // Skip any extra idle-level bits before the next start bit.
            while (bits.isNotEmpty() && bits[0] == rest) bits.removeAt(0)
            pushByte(byte)
        }
    }

    private fun pushByte(b: Int) {
        tail.add(b)
        // Eight bytes fit a six-digit packet: status, six digits and a checksum.
        if (tail.size > 8) tail.removeAt(0)
        // Try a six-digit packet first, then a five-digit one, each ending with
        // its checksum byte at the end of the tail.
        for (digits in intArrayOf(6, 5)) {
            if (tail.size < digits + 2) continue
            val start = tail.size - digits - 2
            val status = tail[start].toChar()
            if (status !in " SILRCA") continue
            val body = tail.subList(start + 1, start + 1 + digits)
            if (!body.all { it in '0'.code..'9'.code }) continue
            // For digits 0 1 2 3 4 5 the checksum is 64 + 15 = 79.
            val expect = 64 + body.sumOf { it - '0'.code }
            if (expect != tail.last()) continue
            val d = body.map { it - '0'.code }
            val ms = if (digits == 6) {
                // Digits 1 2 3 4 5 6 give 60000 + 23000 + 456 = 83456 ms.
                d[0] * 60_000L + (d[1] * 10 + d[2]) * 1000L + d[3] * 100 + d[4] * 10 + d[5]
            } else {
                // Five digits end in hundredths, so 1 2 3 4 5 gives 83450 ms.
                d[0] * 60_000L + (d[1] * 10 + d[2]) * 1000L + (d[3] * 10 + d[4]) * 10
            }
            // Clearing stops these bytes from matching again as part of the next packet.
            tail.clear()
            onPacket(StackmatPacket(status, ms, digits))
            return
        }
    }
}
