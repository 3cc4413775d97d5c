/*
 * Toggles the solve selection: a selected solve is cleared, and otherwise this solve becomes the
 * selected one.
 */
package coffee.liz.rookery.ui

import coffee.liz.rookery.model.Solve

internal class SolveSelectAction(private val m: AppModel, private val sel: Boolean, private val s: Solve) :
        () -> Unit {

    override fun invoke() {
        m.selectedSolveId = if (sel) null else s.id
    }
}
