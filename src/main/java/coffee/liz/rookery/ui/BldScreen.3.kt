package coffee.liz.rookery.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.unit.dp
import coffee.liz.rookery.monoMillis
import coffee.liz.rookery.model.Puzzle
import coffee.liz.rookery.puzzle.CubeMapping
import coffee.liz.rookery.puzzle.Puzzles


// ---------------- Pair → word ----------------

@Composable
private fun PairToWord(m: AppModel) {
    val bld = m.bld
    val pairs = (m.derived.pairs).filterValues { it.primary != null }
    val keys = remember(pairs.keys) { pairs.keys.sorted() }
    if (keys.isEmpty()) { Label("no letter pairs yet"); return }
    val recent = remember { mutableStateListOf<String>() }
    val narrow = LocalNarrow.current
    val mapping = remember { CubeMapping(Puzzles.cube(3), 3) }
    val cubeColors = remember { Puzzles.colors(Puzzle.CUBE3).map(::rgb) }
    val solvedCube = remember(bld.setup) { mapping.state(bld.setup.solvedColors) }
    val perBatch = if (narrow) 1 else 3
    // Built once; a later change of perBatch or keys only takes effect when the next batch is
    // drawn.
    val batch = remember { mutableStateOf(pairToWordNewBatch(perBatch, keys, bld, recent)) }
    val batchCur = batch.value
    // Keyed on the batch, so the timer, the reveal and the missed list reset for each new batch.
    val started = remember(batchCur) { mutableLongStateOf(monoMillis()) }
    val revealedAfter = remember(batchCur) { mutableStateOf<Long?>(null) }
    val missed = remember(batchCur) { mutableStateListOf<String>() }
    // Space/Enter reveals the words, then moves on to the next batch; 1/2/3 toggle a pair as missed.
    val onKey = remember(revealedAfter, started, missed, bld, perBatch, keys) { { k: Key ->
        when {
            // The reveal check must come before the advance check, because the same keys do both:
            // the first press reveals and the second moves on.
            revealedAfter.value == null && (k == Key.Spacebar || k == Key.Enter) -> { pairToWordReveal(revealedAfter, started); true }
            revealedAfter.value != null && (k == Key.Enter || k == Key.Spacebar) -> { pairToWordNext(missed, bld, recent, revealedAfter, started, batch, perBatch, keys); true }
            // Digits are only read after the reveal. Key One maps to index 0, and getOrNull
            // ignores digits past the batch size (2 and 3 when narrow), while still consuming the
            // key.
            revealedAfter.value != null && k in listOf(Key.One, Key.Two, Key.Three) -> {
                val cur = batch.value
                val idx = listOf(Key.One, Key.Two, Key.Three).indexOf(k)
                // Pressing the same digit again un-marks the pair.
                cur.getOrNull(idx)?.let { lt -> if (missed.contains(lt)) missed.remove(lt) else missed.add(lt) }
                true
            }
            else -> false
        }
    } }
    KeyBox(key = batchCur, onKey = onKey, modifier = Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize().background(BackgroundD), contentAlignment = Alignment.Center) {
            Box(Modifier.padding(Pad)) {
            // A click can only reveal; moving to the next batch needs the keyboard or the per-cell
            // controls.
            Panel(onClickLabel = "Reveal words (space)", onClick = { if (revealedAfter.value == null) pairToWordReveal(revealedAfter, started) }) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Label("Letter pairs", accent = true)
                    val elapsedMs = revealedAfter.value
                    // After the reveal, revealedAfter holds the elapsed milliseconds.
                    if (elapsedMs != null) Label("${elapsedMs.secondsStr()}  (click ✓ to record, then next)", small = true)
                    else Label("Write any word with the pair, solve its cube — space to see the words", small = true)
                }
                Spacer(Modifier.height(8.dp))
                if (narrow) Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    batch.value.forEachIndexed { i, n ->
                        PairCubeCell(
                            i, n, pairs, keys, missed, bld, recent, narrow, batch, keys.size,
                            revealedAfter, solvedCube, cubeColors, mapping, m, started, perBatch, keys,
                        )
                    }
                } else Row(horizontalArrangement = Arrangement.spacedBy(16.dp), modifier = Modifier.fillMaxWidth()) {
                    batch.value.forEachIndexed { i, n ->
                        PairCubeCell(
                            i, n, pairs, keys, missed, bld, recent, narrow, batch, keys.size,
                            revealedAfter, solvedCube, cubeColors, mapping, m, started, perBatch, keys,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                // Shown only after the reveal and while at least one pair is marked.
                if (revealedAfter.value != null && missed.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Label("✗ didn't write a word  ·  1/2/3 un-toggle", color = Warn, small = true)
                }
            }
            }
        }
    }
}
