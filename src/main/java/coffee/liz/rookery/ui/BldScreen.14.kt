package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coffee.liz.rookery.bld.BldSetup

@Composable
private fun MemoResults(
    setup: BldSetup,
    pieces: List<String>,
    results: List<TypeResult>,
) {
    results.forEachIndexed { ix, r ->
        val tm = r.traceMistake
        // Each of the first three lines of the piece becomes exactly two characters, padded with
        // '-' or cut. For example "a\nbcd" gives "A- BC". pieces must have at least as many
        // entries as results.
        val name = pieces[ix].uppercase().lines().take(3).joinToString(" ") {
            it.padEnd(2, '-').take(2)
        }
        Table {
            Row {
                HeaderCell(name, 1f)
                HeaderCell(
                    if (r.recallSolves) "ok" else if (tm == null) "memory error" else "tracing error",
                    1f,
                )
            }
            Row(Modifier.fillMaxWidth().edge(Rk.c, true).padding(4.dp)) {
                Label("traced ", Modifier.width(64.dp), Rk.c.inkDim)
                Label(marked(r.traced, tm?.index), style = Rk.t.mono)
            }
            Row(Modifier.fillMaxWidth().edge(Rk.c, true).padding(4.dp)) {
                Label("recalled ", Modifier.width(64.dp), Rk.c.inkDim)
                // The first differing position is marked only when the recall fails.
                Label(marked(r.recalled, if (!r.recallSolves) r.firstDiff else null), style = Rk.t.mono)
            }
            // Branch order matters: a solving recall always wins, and an index at or past the
            // traced length means the trace stopped early. Targets are shown 1-based, and a null
            // firstDiff reports target 1.
            val verdict = if (r.recallSolves && tm == null) {
                ""
            } else if (r.recallSolves) {
                "Recall solves; trace had an error."
            } else if (tm == null) {
                "Recall differs from trace at target ${(r.firstDiff ?: 0) + 1}."
            } else if (tm.index >= r.traced.length) {
                "Trace incomplete" + (tm.expected?.let { "; next target ${letter(setup, r, it)}." } ?: ".")
            } else if (tm.brokeIntoSolved) {
                "Target ${tm.index + 1} is on a solved piece."
            } else {
                "Target ${tm.index + 1} should be ${tm.expected?.let { letter(setup, r, it) }}."
            }
            Column(Modifier.fillMaxWidth().edge(Rk.c, true).padding(4.dp)) {
                if (verdict.isNotEmpty()) {
                    Label(verdict, color = if (r.recallSolves) Rk.c.ink else Rk.c.bad)
                }
                if (!r.recallSolves && r.leftWrong.isNotEmpty()) {
                    Label("unsolved: ${r.leftWrong.joinToString(", ")}", color = Rk.c.inkDim, style = Rk.t.label)
                }
                r.typos.forEach { Label(it, color = Rk.c.gold, style = Rk.t.label) }
            }
        }
    }
}
