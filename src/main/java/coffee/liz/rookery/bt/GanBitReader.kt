package coffee.liz.rookery.bt

/**
 * Bitstream reader for GAN's packed protocol messages.
 *
 * Bits are numbered MSB-first within each byte; bits past the end of the
 * message read as 0.
 */
class GanBitReader(private val msg: ByteArray) {
    /**
     * i ushr 3 is the byte index, and 7 - (i and 7) counts MSB-first. For example, bit 9 is byte
     * 1, shifted right 6.
     */
    private fun bit(i: Int): Int =
        if ((i ushr 3) >= msg.size) 0 else ((msg[i ushr 3].toInt() ushr (7 - (i and 7))) and 1)

    /**
     * Read a field of [length] bits starting at bit [start]. Lengths up to 8
     * are read as a contiguous MSB-first run. Lengths 16 and 32 are read as
     * consecutive 8-bit fields, combined big-endian, or little-endian when
     * [littleEndian] is set. Other lengths are rejected.
     */
    fun bits(start: Int, length: Int, littleEndian: Boolean = false): Int = when {
        length <= 8 -> {
            var v = 0
            for (i in start until start + length) v = (v shl 1) or bit(i)
            v
        }
        length == 16 || length == 32 -> {
            val n = length / 8
            val vals = IntArray(n) { bits(start + 8 * it, 8) }
            var r = 0L
            // Bytes are built in a Long, and toInt makes values above 0x7FFFFFFF negative.
            for (i in 0 until n) r = (r shl 8) or (if (littleEndian) vals[n - 1 - i] else vals[i]).toLong()
            r.toInt()
        }
        else -> throw IllegalArgumentException("Unsupported bit word length $length")
    }

    /**
     * Masking restores the unsigned value, so FF FF FF FF gives 4294967295, not -1.
     */
    fun u32(start: Int, littleEndian: Boolean = false): Long = bits(start, 32, littleEndian).toLong() and 0xFFFFFFFFL
}
