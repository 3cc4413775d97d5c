package coffee.liz.rookery.model

/**
 * One attempt at one event. The reported time is derived from the raw
 * measurement and the penalty.
 */
data class Solve(
    val id: String,
    val sessionId: String,
    val event: Event,
    /** Raw measured milliseconds, before penalty. */
    val ms: Long,
    val penalty: Penalty,
    val scramble: String,
    val comment: String,
    val at: Long,
    val moves: String? = null,
    val memoMs: Long? = null,
) {
    /** The time that counts: penalty applied, DNF is infinite. */
    val result: Long
        get() = when (penalty) {
            Penalty.NONE -> ms
            // A +2 penalty adds 2,000 ms, so 12,345 becomes 14,345.
            Penalty.PLUS2 -> ms + 2_000
            // DNF maps to Long.MAX_VALUE so it ranks after every real time; adding anything to
            // result for a DNF overflows.
            Penalty.DNF -> DNF
        }
}
