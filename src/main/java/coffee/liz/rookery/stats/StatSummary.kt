package coffee.liz.rookery.stats

/** The headline numbers we show. */
data class StatSummary(
    val count: Int,
    val solved: Int,
    val mean: Long?,        // mean of solved results; null if none solved
    val lines: List<StatLine>,
) {
    fun line(k: StatKind): StatLine? = lines.firstOrNull { it.kind == k }

    companion object {
        /**
         * Compute the summary for a list of solve results in chronological
         * order. `Long.MAX_VALUE` marks an unsolved result.
         */
        fun of(results: List<Long>): StatSummary {
            val solved = results.filter { it != Long.MAX_VALUE }
            val lines = StatKind.entries.mapNotNull { k ->
                if (results.size < k.n) {
                    null
                } else {
                    // The last k.n results; e.g. 12 results with n = 5 gives indices 7 to 11.
                    val tail = results.subList(results.size - k.n, results.size)
                    val current = if (k == StatKind.SINGLE) {
                        tail[0]
                    } else {
                        if (k.mean) Averages.mean(tail) else Averages.average(tail)
                    }
                    // An unsolved result is Long.MAX_VALUE, so it only wins the single best when
                    // nothing is solved.
                    val best = if (k == StatKind.SINGLE) results.min() else Averages.best(results, k.n, k.mean)
                    StatLine(k, current, best)
                }
            }
            return StatSummary(
                count = results.size,
                solved = solved.size,
                mean = if (solved.isEmpty()) null else solved.sum() / solved.size,
                lines = lines,
            )
        }
    }
}
