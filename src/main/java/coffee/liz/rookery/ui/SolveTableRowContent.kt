/*
 * Renders one row of the solve table: it turns the list position into a solve number, averages the
 * last five and twelve results up to that solve, and lays out four weighted cells. Selection tints
 * the row and overrides every cell's ink color.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import coffee.liz.rookery.model.Penalty
import coffee.liz.rookery.model.Solve
import coffee.liz.rookery.model.formatSolve
import coffee.liz.rookery.model.formatTime
import coffee.liz.rookery.stats.Averages

/** One row of the solve table. */
internal class SolveTableRowContent(
    private val items: List<Solve>,
    private val n: Int,
    private val model: AppModel,
    private val results: List<Long>,
) {
    @Composable fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]
        // Positions are counted from the end: with n = 20, index 0 gives i2 = 19, shown as solve
        // 20.
        val i2 = n - 1 - index
        val sel = s.id == model.selectedSolveId
        // The inclusive range i2-4..i2 holds the five results ending at this solve; with fewer
        // than five, the cell stays blank.
        val ao5 = if (i2 >= 4) formatTime(Averages.average(results.subList(i2 - 4, i2 + 1)), true) else ""
        val ao12 = if (i2 >= 11) formatTime(Averages.average(results.subList(i2 - 11, i2 + 1)), true) else ""
        val ink = if (sel) Rk.c.selectInk else null
        Row(
            Modifier.fillMaxWidth()
                .then(if (sel) Modifier.background(Rk.c.select) else Modifier)
                .clickable(onClick = SolveSelectAction(model, sel, s))
                // The whole row is read as a single semantic node.
                .semantics(mergeDescendants = true, properties = SolveDescription(i2, s)),
            verticalAlignment = Alignment.Top,
        ) {
            Cell("${i2 + 1}", 0.7f, ink ?: Rk.c.inkDim)
            // A DNF shows the text "DNF" in the bad color unless the selection ink takes
            // precedence.
            Cell(
                if (s.penalty == Penalty.DNF) "DNF" else formatSolve(s), 1.4f,
                ink ?: if (s.penalty == Penalty.DNF) Rk.c.bad else null,
            )
            Cell(ao5, 1.3f, ink)
            Cell(ao12, 1.3f, ink)
        }
    }
}
