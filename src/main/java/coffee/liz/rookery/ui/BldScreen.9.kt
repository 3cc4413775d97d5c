package coffee.liz.rookery.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import coffee.liz.rookery.epochMillis
import coffee.liz.rookery.bld.BldSetup
import coffee.liz.rookery.bld.Cube3
import coffee.liz.rookery.bld.PieceType
import coffee.liz.rookery.bld.Tracer
import coffee.liz.rookery.model.MemoSession

// ---------- trainer corner state ----------

private fun trainerCorner(corner: MutableState<Triple<Int, Int, Int>>): Triple<Int, Int, Int> =
    corner.value

private fun setTrainerCorner(corner: MutableState<Triple<Int, Int, Int>>, value: Triple<Int, Int, Int>) {
    corner.value = value
}

/** Moves the active field's cursor by [d], kept inside its text, and focuses that field. */
private fun trainerStep(
    trace: SnapshotStateList<TextFieldValue>,
    cursor: Int,
    active: MutableState<PieceType>,
    focus: List<FocusRequester>,
    d: Int,
) {
    val i = trainerIdx(trainerActive(active))
    // The new cursor is clamped to the text: with 5 characters, a cursor of 4 and d = 3, it lands
    // at 5.
    trace[i] = trace[i].copy(selection = TextRange((cursor + d).coerceIn(0, trace[i].text.length)))
    // A failed focus request is ignored, so the cursor move still stands.
    runCatching { focus[i].requestFocus() }
}

/** Scores the traced and recalled letters of every piece type, shows the results and stores the session. */
private fun trainerCheck(
    state: IntArray?,
    m: AppModel,
    bld: BldModel,
    tracer: Tracer,
    trace: SnapshotStateList<TextFieldValue>,
    recall: SnapshotStateList<TextFieldValue>,
    results: MutableState<List<TypeResult>>,
    phase: MutableState<MemoPhase>,
    memoMs: MutableLongState,
    scramble: MutableState<String>,
) {
    // Without a cube state nothing is scored and the results and phase stay unchanged.
    val s = state ?: return
    val out = PieceType.entries.map { type ->
        val (tt, tErr) = tracer.parse(trace[trainerIdx(type)].text, type)
        val (rt, rErr) = tracer.parse(recall[trainerIdx(type)].text, type)
        // The recalled letters, not the traced ones, are applied to the scrambled state, so the
        // solved check reflects recall.
        val after = tracer.execute(s, rt)
        val tl = tracer.letters(tt)
        val rl = tracer.letters(rt)
        val mistake = tracer.firstMistake(s, tt, type)
        val solved = tracer.isSolved(after, type)
        TypeResult(
            type,
            tl,
            rl,
            mistake,
            solved,
            // first position where traced and recalled letters differ
            (0 until maxOf(tl.length, rl.length)).firstOrNull { tl.getOrNull(it) != rl.getOrNull(it) },
            tracer.wrongPieces(after, type),
            (tErr + rErr).distinct(),
        )
    }
    setTrainerResults(results, out)
    setTrainerPhase(phase, MemoPhase.RESULT)
    // The session counts as solved only if the recalled letters solve every piece type; otherwise
    // it is stored with 0 correct pairs.
    val solved = out.all { it.recallSolves }
    // Each pair holds two targets, so an odd target count rounds up: 15 targets across both piece
    // types give (15 + 1) / 2 = 8 pairs.
    val pairsTotal = (PieceType.entries.sumOf { tracer.trace(s, it).size } + 1) / 2
    m.repo.addMemoSession(
        MemoSession(epochMillis(), pairsTotal, trainerMemoMs(memoMs), if (solved) pairsTotal else 0),
        mapOf(
            "scramble" to (trainerScramble(scramble) ?: ""),
            "corners" to out[0].recalled,
            "edges" to out[1].recalled,
            "tracedCorners" to out[0].traced,
            "tracedEdges" to out[1].traced,
        ),
    )
    bld.tally(solved)
    m.say(if (solved) "squawk!" else "peck.")
}

/** A sticker's letter in the setup's scheme, followed by the sticker's name. */
private fun memoResultsLetter(setup: BldSetup, r: TypeResult, pos: Int): String =
    "${setup.scheme.letter(r.type, pos)} (${Cube3.stickerName(r.type, pos)})"
