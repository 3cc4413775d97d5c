/*
 * One decoded reading holding a status character, a time in milliseconds and a digit count; the
 * running, handsDown and ready flags come from the status alone.
 */
package coffee.liz.rookery.stackmat

data class StackmatPacket(val status: Char, val ms: Long, val digits: Int) {
    val running: Boolean get() = status == ' '
    val handsDown: Boolean get() = status == 'L' || status == 'R' || status == 'C' || status == 'A'
    val ready: Boolean get() = status == 'A'
}
