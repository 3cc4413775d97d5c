/*
 * Wraps AppModel.finishSolve as a (Long, Penalty) -> Unit function value bound to one model.
 */
package coffee.liz.rookery.ui

import coffee.liz.rookery.model.Penalty

/** Passes a finished solve to [AppModel.finishSolve]. */
internal class AppModelFinishSolveRef(
    private val model: AppModel,
) : (Long, Penalty) -> Unit {
    override fun invoke(nanos: Long, penalty: Penalty) {
        model.finishSolve(nanos, penalty)
    }
}
