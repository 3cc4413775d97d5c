package coffee.liz.rookery.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import coffee.liz.rookery.model.LetterPair
import coffee.liz.rookery.model.formatTime
import coffee.liz.rookery.puzzle.CubeMapping
import coffee.liz.rookery.puzzle.PuzzleState
import kotlin.random.Random

// One batch of letter pairs as clickable cells, followed by the reveal or next controls.
@Composable
private fun pairToWordContent(
    pairs: Map<String, LetterPair>,
    missed: SnapshotStateList<String>,
    bld: BldModel,
    narrow: Boolean,
    batchState: MutableState<List<String>>,
    revealedAfterState: MutableState<Long?>,
    solvedCube: PuzzleState,
    cubeColors: List<Color>,
    cubeMapping: CubeMapping,
    m: AppModel,
    startedState: MutableLongState,
    perBatch: Int,
    keys: List<String>,
    recent: SnapshotStateList<String>,
) = Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
    // Weight 1f gives the cells all the height the gap and control row leave, so the controls stay
    // at the bottom.
    Row(
        Modifier.weight(1f),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        batchOf(batchState).forEachIndexed { i, pair ->
            val lp = pairs[pair]
            // Reading the snapshot list here recomposes the cell when its miss flag toggles.
            val miss = missed.contains(pair)
            // Keyed on pair and setup so the random placement stays put across recompositions and
            // is redrawn only when either changes.
            val where = remember(pair, bld.setup) { pairOnCube(bld.setup, pair, Random.Default) }
            // Cells toggle a miss only after reveal. On narrow screens they share the row width
            // equally, otherwise each is 280dp wide.
            Table(
                (if (narrow) Modifier.weight(1f) else Modifier.width(280.dp)).fillMaxHeight().clickable(
                    enabled = revealedAfterOf(revealedAfterState) != null,
                    onClick = {
                        if (miss) missed.remove(pair) else missed.add(pair)
                    },
                ),
            ) {
                pairRow(pair, where, solvedCube, cubeColors, cubeMapping, lp, m, miss, narrow, i, revealedAfterState)
            }
        }
    }
    Gap(6.dp)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A null reveal time means the batch is still hidden.
        if (revealedAfterOf(revealedAfterState) == null) {
            RetroButton("reveal", { reveal(revealedAfterState, startedState) })
        } else {
            Label("${formatTime(revealedAfterOf(revealedAfterState))}  ", color = Rk.c.inkDim, style = Rk.t.mono)
            RetroButton("next") {
                next(missed, bld, recent, revealedAfterState, startedState, batchState, perBatch, keys)
            }
        }
    }
}
