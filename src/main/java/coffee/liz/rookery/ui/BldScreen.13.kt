package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coffee.liz.rookery.bld.BldSetup
import coffee.liz.rookery.bld.PieceType
import coffee.liz.rookery.bld.Tracer
import coffee.liz.rookery.model.formatTime
import coffee.liz.rookery.puzzle.CubeMapping

@Composable
internal fun PaneScope.memoTrainerPanel(
    state: IntArray?,
    mapping: CubeMapping,
    lookSlot: Int?,
    colors: List<Color>,
    camera: Camera,
    phase: MutableState<MemoPhase>,
    m: AppModel,
    executeLeft: MutableLongState,
    active: MutableState<PieceType?>,
    trace: SnapshotStateList<TextFieldValue>,
    cursor: Int,
    focus: List<FocusRequester>,
    tv: TextFieldValue,
    memoMs: MutableLongState,
    memoStart: MutableLongState,
    recall: SnapshotStateList<TextFieldValue>,
    tracer: Tracer,
    results: MutableState<List<TypeResult>?>,
    scramble: MutableState<String?>,
    bld: BldModel,
    now: MutableLongState,
    pause: MutableIntState,
    setup: BldSetup,
    round: MutableIntState,
) {
    Column(
        Modifier.main(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        when {
            // A null state shows only a placeholder. The branches below depend on state being
            // non-null when they call mapping.state(state).
            state == null -> Box(
                Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.Center
            ) { Label("…", color = Rk.c.inkDim) }

            // The cube is drawn in every phase except EXECUTE and RECALL, so it stays hidden while
            // the solver executes and recalls from memory.
            phase.value != MemoPhase.EXECUTE && phase.value != MemoPhase.RECALL -> {
                PuzzleView(
                    puzzle = mapping.state(state),
                    colors = colors,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    camera = camera,
                    // the view only follows the typed target while memorizing
                    look = lookSlot?.takeIf { phase.value == MemoPhase.MEMO }?.let { mapping.stickerOfSlot(it) },
                    focusedDescription = "scrambled cube; the view follows what you type, and you can drag it",
                    draggable = true
                )
                if (phase.value == MemoPhase.MEMO) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RetroButton(
                            "←",
                            { memoTrainerStep(trace, cursor, active, focus, -1) },
                            enabled = cursor > 0,
                            caption = "previous target"
                        )
                        // cursor runs from 0 to the length of tv's text. Position 0 is labelled as
                        // the buffer, and the arrow buttons are disabled at either end.
                        Label(
                            if (cursor == 0) "  buffer  " else "  $cursor/${tv.text.length}  ",
                            color = Rk.c.inkDim,
                            font = Rk.t.mono
                        )
                        RetroButton(
                            "→",
                            { memoTrainerStep(trace, cursor, active, focus, 1) },
                            enabled = cursor < tv.text.length,
                            caption = "next target"
                        )
                    }
                }
            }

            else -> {
                Box(
                    Modifier
                        .fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Penguin(
                            PenguinAnim.SLEEP,
                            128.dp,
                            reducedMotion = m.reducedMotion,
                            frameMs = 700L
                        )
                        if (phase.value == MemoPhase.EXECUTE) {
                            // Rounds milliseconds up to whole seconds, so 1500 ms shows 2 and 1 ms
                            // shows 1. The display reads 0 only when no time is left.
                            val left = (executeLeft.longValue + 999) / 1000
                            Label(
                                "$left",
                                color = Rk.c.inkDim,
                                font = Rk.t.mono.copy(fontSize = 28.sp)
                            )
                        }
                        // Skipping jumps straight to recall without waiting for the countdown.
                        if (phase.value == MemoPhase.EXECUTE) {
                            RetroButton("skip", { phase.value = MemoPhase.RECALL })
                        }
                    }
                }
            }
        }
    }

    // The side column is drawn in every phase, even while state is still null.
    Column(Modifier.side(400.dp).sideScroll(), verticalArrangement = Arrangement.Top) {
        Label(
            scramble.value ?: "…",
            color = Rk.c.inkDim,
            font = Rk.t.mono.copy(fontSize = 13.sp)
        )
        // The clock runs live from memoStart only while memorizing. In every other phase it shows
        // the stored memoMs.
        BasicText(
            formatTime(
                if (phase.value == MemoPhase.MEMO)
                    now.longValue - memoStart.longValue
                else
                    memoMs.longValue
            ),
            style = Rk.t.mono.copy(fontSize = 40.sp, color = Rk.c.ink)
        )
        when (phase.value) {
            // LOADING and EXECUTE add nothing here below the scramble and the clock.
            MemoPhase.LOADING -> {}

            MemoPhase.MEMO -> {
                for (type in PieceType.entries) {
                    // One index picks the matching entry in trace, recall and focus, so each list
                    // needs an entry for every piece type.
                    val i = memoTrainerIdx(type)
                    Label(
                        if (type == PieceType.CORNER) "corners" else "edges",
                        color = if (active.value == type) Rk.c.accent else Rk.c.heading,
                        font = Rk.t.heading
                    )
                    SecretField(
                        value = trace[i],
                        onValueChange = { trace[i] = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(focus[i])
                            .onFocusChanged { memoTrainerFocus(type, active, it) },
                        font = Rk.t.mono.copy(fontSize = 24.sp),
                        caption = "${type.name.lowercase()} memo"
                    )
                }
                Gap()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Label("execution delay: ", color = Rk.c.inkDim)
                    // The values are seconds, and 0 is shown as "off". The chosen value goes
                    // through memoTrainerPauseChange instead of being written to pause directly.
                    Tabs(
                        listOf(0, 10, 20, 40),
                        pause.intValue,
                        { seconds -> if (seconds == 0) "off" else "${seconds}s" },
                        { memoTrainerPauseChange(m, pause, it) },
                        font = Rk.t.label
                    )
                }
                // memoTrainerDone receives memoStart, memoMs, pause and phase, which are the
                // values needed to close out the memo time and leave the MEMO phase.
                RetroButton(
                    "done",
                    { memoTrainerDone(memoStart, memoMs, pause, phase) }
                )
            }

            MemoPhase.EXECUTE -> {}

            MemoPhase.RECALL -> {
                for (type in PieceType.entries) {
                    val i = memoTrainerIdx(type)
                    Label(
                        if (type == PieceType.CORNER) "corners" else "edges",
                        color = Rk.c.heading,
                        font = Rk.t.heading
                    )
                    // These reuse the focus requesters from the memo fields. They have no
                    // onFocusChanged, so active is left unchanged during recall.
                    SecretField(
                        value = recall[i],
                        onValueChange = { recall[i] = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(focus[i]),
                        font = Rk.t.mono.copy(fontSize = 24.sp),
                        caption = "${type.name.lowercase()} recall",
                        onDone = {
                            memoTrainerCheck(
                                state,
                                m,
                                bld,
                                tracer,
                                trace,
                                recall,
                                results,
                                phase,
                                memoMs,
                                scramble
                            )
                        }
                    )
                }
                Gap()
                RetroButton(
                    "check",
                    {
                        // This makes the same call as the fields' onDone, so pressing the button
                        // and confirming a field both check the recall. Keep the two argument
                        // lists the same.
                        memoTrainerCheck(
                            state,
                            m,
                            bld,
                            tracer,
                            trace,
                            recall,
                            results,
                            phase,
                            memoMs,
                            scramble
                        )
                    }
                )
            }

            MemoPhase.RESULT -> {
                val res = results.value
                // Results are shown only once results holds a value. The next button is shown
                // either way.
                if (res != null) MemoResults(res, setup, tracer, state)
                Gap()
                // This only advances the round counter. Nothing else is reset in this function.
                RetroButton("next", { round.intValue = round.intValue + 1 })
            }
        }
    }
}
