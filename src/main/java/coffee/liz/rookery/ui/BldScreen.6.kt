package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import coffee.liz.rookery.bld.Cube3
import coffee.liz.rookery.bld.PieceType
import coffee.liz.rookery.bld.Tracer
import coffee.liz.rookery.model.Event
import coffee.liz.rookery.model.Puzzle
import coffee.liz.rookery.monoMillis
import coffee.liz.rookery.puzzle.CubeMapping
import coffee.liz.rookery.puzzle.Puzzles
import kotlinx.coroutines.delay

@Composable
private fun MemoTrainer(m: AppModel) {
    val bld = m.bld
    val setup = bld.setup
    val tracer = remember(setup) { Tracer(setup) }
    val mapping = remember { CubeMapping(Puzzles.cube(3), 3) }
    val colors = remember { Puzzles.colors(Puzzle.CUBE3).map { rgb(it) } }
    val camera = remember { Camera() }
    var round by remember { mutableIntStateOf(0) }
    // Keying on round means bumping it discards the scramble, phase, timers, entries and results,
    // so each round starts clean.
    var scramble by remember(round) { mutableStateOf<String?>(null) }
    var phase by remember(round) { mutableStateOf(MemoPhase.LOADING) }
    var memoStart by remember(round) { mutableLongStateOf(0L) }
    var memoMs by remember(round) { mutableLongStateOf(0L) }
    var executeLeft by remember(round) { mutableLongStateOf(0L) }
    var now by remember { mutableLongStateOf(monoMillis()) }
    val trace = remember(round) { mutableStateListOf(TextFieldValue(""), TextFieldValue("")) }
    val recall = remember(round) { mutableStateListOf(TextFieldValue(""), TextFieldValue("")) }
    var active by remember(round) { mutableStateOf(PieceType.CORNER) }
    var results by remember(round) { mutableStateOf<List<Boolean>?>(null) }
    var pause by remember { mutableIntStateOf(m.repo.pref("bld.execPause")?.toIntOrNull() ?: 0) }
    val focus = remember { listOf(FocusRequester(), FocusRequester()) }

    // Index of a piece type's row in the trace and recall lists.
    fun idx(type: PieceType): Int = if (type == PieceType.CORNER) 0 else 1

    // Runs once per round; phase stays LOADING until the fresh scramble arrives, then the memo
    // clock starts.
    LaunchedEffect(round) {
        camera.reset()
        scramble = m.freshScramble(Event.E333BF)
        phase = MemoPhase.MEMO
        memoStart = monoMillis()
    }

    LaunchedEffect(phase) {
        when (phase) {
            MemoPhase.MEMO -> {
                // Focusing can fail if the field isn't laid out yet; the failure is ignored so the
                // clock loop still runs.
                runCatching { focus[0].requestFocus() }
                // Ticks the memo clock until the phase changes.
                while (true) {
                    now = monoMillis()
                    delay(50L)
                }
            }
            MemoPhase.EXECUTE -> {
                // pause is in seconds and falls back to 0 when the pref is missing or not a
                // number; with 0 the loop is skipped and recall starts at once.
                val until = monoMillis() + pause * 1000L
                while (monoMillis() < until) {
                    executeLeft = until - monoMillis()
                    delay(100L)
                }
                phase = MemoPhase.RECALL
            }
            MemoPhase.RECALL -> runCatching { focus[0].requestFocus() }
            else -> {}
        }
    }

    val state = remember(scramble, setup) { scramble?.let { setup.stateOf(it) } }

    // The piece the cursor points at: the buffer at the start of the row,
    // otherwise the target of the letter before the cursor.
    val tv = trace[idx(active)]
    // The selection can lag behind the text, so it is clamped to a valid index.
    val cursor = tv.selection.start.coerceIn(0, tv.text.length)
    val lookPos = if (cursor == 0) setup.buffer(active)
        else setup.scheme.position(active, tv.text[cursor - 1])
    // A letter the scheme doesn't know gives null, which leaves the camera where it is.
    val lookSlot = lookPos?.let { Cube3.slotOf(active, it) }

    // The previous view corner is fed back in, so each move is chosen relative to the last one.
    var corner by remember(round) { mutableStateOf(Triple(1, 1, 1)) }
    LaunchedEffect(lookSlot, phase) {
        if (phase == MemoPhase.MEMO && lookSlot != null) {
            corner = Cube3.viewCorner(lookSlot, corner)
            val (y, p) = cornerView(corner)
            camera.animateTo(y, p, if (m.reducedMotion) 0 else 260)
        }
    }

    Panes {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            when (phase) {
                MemoPhase.MEMO -> {
                    Text(scramble ?: "", fontFamily = FontFamily.Monospace)
                    // Whole seconds, truncated: 4,950 ms shows as 4s.
                    Text("memo ${(now - memoStart) / 1000}s", fontFamily = FontFamily.Monospace)
                    // Trace and recall fields share the two focus requesters; only one set is
                    // composed at a time.
                    for (i in 0 until 2) {
                        TextField(value = trace[i], onValueChange = { trace[i] = it }, singleLine = true,
                            modifier = Modifier.fillMaxWidth().focusRequester(focus[i]))
                    }
                    Button(onClick = {
                        memoMs = monoMillis() - memoStart
                        phase = MemoPhase.EXECUTE
                    }) { Text("Done") }
                }
                // Truncated too: 2,900 ms left shows as 2s.
                MemoPhase.EXECUTE -> Text("execute ${executeLeft / 1000}s", fontFamily = FontFamily.Monospace)
                MemoPhase.RECALL -> {
                    for (i in 0 until 2) {
                        TextField(value = recall[i], onValueChange = { recall[i] = it }, singleLine = true,
                            modifier = Modifier.fillMaxWidth().focusRequester(focus[i]))
                    }
                    Button(onClick = { round += 1 }) { Text("Next") }
                }
                else -> Text("…", fontFamily = FontFamily.Monospace)
            }
        }
    }
}
