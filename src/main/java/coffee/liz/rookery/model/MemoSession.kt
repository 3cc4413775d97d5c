package coffee.liz.rookery.model

/** One finished memo drill. */
data class MemoSession(
    val at: Long,
    val pairs: Int,
    val memoMs: Long,
    val recalled: Int,
)
