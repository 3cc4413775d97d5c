/*
 * Sets the accessibility description for one solve row, counting rows from one.
 */
package coffee.liz.rookery.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import coffee.liz.rookery.model.Solve
import coffee.liz.rookery.model.formatSolve

internal class SolveDescription(private val i: Int, private val s: Solve) :
        (SemanticsPropertyReceiver) -> Unit {

    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // Index 0 gives "solve 1, " followed by the formatted solve.
        semantics.contentDescription = "solve ${i + 1}, ${formatSolve(s)}"
    }
}
