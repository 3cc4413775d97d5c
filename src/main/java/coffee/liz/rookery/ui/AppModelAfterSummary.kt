package coffee.liz.rookery.ui

import coffee.liz.rookery.model.Solve
import coffee.liz.rookery.stats.StatSummary

/** Computes the stats summary of the prior results plus the new solve. */
internal class AppModelAfterSummary(
    private val priorResults: List<Long>,
    private val solve: Solve,
) {
    /**
     * Appends into a new list, so priorResults stays untouched; the solve goes last.
     */
    suspend fun run(): StatSummary =
        StatSummary.of(priorResults + solve.result)
}
