/*
 * Builds a Stackmat line signal in memory and feeds it through the decoder into a session. The
 * signal helper turns packets into bits, then turns the bits into float samples at 44100 Hz. The
 * decoder hands each packet it reads to the session, which reports finished times. The check is
 * that each timed run gives exactly one solve, even though the stopped packet repeats.
 */
package coffee.liz.rookery.stackmat

import kotlin.test.Test
import kotlin.test.assertEquals

class StackmatTest {
    private val rate = 44_100

    /** The line signal of packets as a Stackmat sends them: 1200 baud, idle high, start bit low,
     *  data bits least significant first (1 at the idle level), a stop bit, and idle gaps. */
    private fun signal(packets: List<Pair<Char, String>>): FloatArray {
        val bits = ArrayList<Boolean>()
        fun idle(n: Int) = repeat(n) { bits.add(true) }
        idle(40)
        for ((status, digits) in packets) {
            // Each packet is the status byte, six digit bytes, a check byte of 64 plus the digit
            // sum, then LF and CR. For "012345" the check byte is 64 + 15 = 79.
            val bytes = listOf(status.code) + digits.map { it.code } + (64 + digits.sumOf { it - '0' }) + '\n'.code + '\r'.code
            for (b in bytes) {
                bits.add(false)
                for (k in 0 until 8) bits.add((b shr k) and 1 == 1)
                bits.add(true)
            }
            idle(30)
        }
        // At 44100 Hz and 1200 baud each bit lasts 36.75 samples. Sample i therefore takes bit
        // floor(i / 36.75), played at +0.5 for high and -0.5 for low.
        val perBit = rate / 1200.0
        return FloatArray((bits.size * perBit).toInt()) { i -> if (bits[(i / perBit).toInt()]) 0.5f else -0.5f }
    }

    @Test
    fun aTimedRunBecomesOneSolve() {
        val solves = mutableListOf<Long>()
        val session = StackmatSession { solves += it }
        val decoder = StackmatDecoder(rate, session::packet)
        val samples = signal(
            listOf('I' to "000000", ' ' to "000512", ' ' to "010950") + List(4) { 'S' to "012345" } +
                listOf('I' to "000000", ' ' to "000100") + List(2) { 'S' to "100500" },
        )
        // Fed in chunks the size DesktopHost reads.
        samples.toList().chunked(1024).forEach { decoder.feed(it.toFloatArray()) }
        // "012345" ends as 12 345 ms and "100500" as 60 500 ms. The four and the two repeated S
        // packets each count once.
        assertEquals(listOf(12_345L, 60_000L + 500), solves)
        assertEquals('S', session.last!!.status)
    }
}
