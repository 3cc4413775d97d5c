/*
 * Encodes values into a fixed-size byte buffer at arbitrary bit offsets, MSB-first, and returns
 * the writer so puts can be chained.
 */
package coffee.liz.rookery.bt

/** Bitstream writer mirroring [GanBitReader.bits] for encoding commands. */
class GanBitWriter(size: Int) {
    val bytes = ByteArray(size)
    fun put(start: Int, length: Int, value: Long, littleEndian: Boolean = false): GanBitWriter {
        // Splits 16- and 32-bit values into bytes; big-endian puts the top byte first, so 0x1234
        // at bit 0 gives bytes 0x12 then 0x34.
        if (length == 16 || length == 32) {
            val n = length / 8
            repeat(n) { i ->
                val shift = if (littleEndian) 8 * i else 8 * (n - 1 - i)
                put(start + 8 * i, 8, (value ushr shift) and 0xFF)
            }
            return this
        }
        require(length <= 8)
        for (i in 0 until length) {
            val b = ((value ushr (length - 1 - i)) and 1).toInt()
            val pos = start + i
            // Clears as well as sets each bit, so a later put overwrites earlier bits.
            if (b == 1) bytes[pos ushr 3] = (bytes[pos ushr 3].toInt() or (1 shl (7 - (pos and 7)))).toByte()
            else bytes[pos ushr 3] = (bytes[pos ushr 3].toInt() and (1 shl (7 - (pos and 7))).inv()).toByte()
        }
        return this
    }

    fun put(start: Int, length: Int, value: Int, littleEndian: Boolean = false): GanBitWriter =
        put(start, length, value.toLong() and 0xFFFFFFFFL, littleEndian)
}
