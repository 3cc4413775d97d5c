package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import coffee.liz.rookery.bld.BldSetup
import coffee.liz.rookery.bld.PieceType
import coffee.liz.rookery.bld.Tracer
import coffee.liz.rookery.monoMillis

@Composable
private fun marked(letters: String, mark: Int?) = buildAnnotatedString {
    val hot = SpanStyle(
        color = Rk.c.accent,
        fontWeight = FontWeight.Bold,
        textDecoration = TextDecoration.Underline
    )
    if (letters.isEmpty() && mark == null) {
        append("nothing")
        return@buildAnnotatedString
    }
    letters.forEachIndexed { i, ch ->
        if (i > 0 && i % 2 == 0) append(' ')
        if (i == mark) withStyle(hot) { append(ch) } else append(ch)
    }
    // A mark at or past the end shows an underlined "__" slot for the next letter.
    if (mark != null && mark >= letters.length) {
        append(' ')
        withStyle(hot) { append("__") }
    }
}

/**
 * Trace results, one table per piece type, followed by a parity label when a state is given.
 */
@Composable
private fun MemoResults(results: List<TypeResult>, setup: BldSetup, tracer: Tracer, state: IntArray?) {
    // With an empty results list this counts as solved.
    val solved = results.all { it.recallSolves }
    Heading(if (solved) "solved" else "DNF")
    results.forEach { r ->
        val name = if (r.type == PieceType.CORNER) "corners" else "edges"
        val tm = r.traceMistake
        Table(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
            Row(label = "$name scramble", value = r.scramble)
            when {
                r.final != null -> Row(label = "$name memo", value = r.final)
                tm == Tracer.Mistake.BREAK -> Row(label = "$name memo", value = "no memo")
                tm== Tracer.Mistake.MIRROR -> Row(label = "$name memo", value = "reflect", sub = "[${r.sheet}/16] in a mirror")
                else -> Row(label = "$name memo", value = r.recall.ifBlank { "nothing" }, sub = "[${r.sheet}/16] memo", indent = true)
            }
            val feedback = headerFeedback(r)
            Row(label = "", value = "")
            Row(label = "input", value = r.inputRaw.ifBlank { "nothing" }, mono = false, sub = feedback?.second, error = feedback != null)
            Row(label = "pairs", value = memoResults(setup, r))
            Row(label = "graded", value = r.inputSolves.toString())
            Row(label = "final", value = pairCells(r.inputStateAfter).joinToString(" "), sub = violations(r.inputStateAfter), error = violations(r.inputStateAfter)!=null)
        }
    }
    // Parity is judged from the corner trace only.
    if (state != null) Label(
		if (tracer.hasParity(tracer.trace(state, PieceType.CORNER))) "parity" else "no parity",
		color = Rk.c.inkDim, style = Rk.t.label)
}

// Picks up to perBatch keys, skipping recent ones and those already in the batch.
private fun pairToWordNewBatch(perBatch: Int, keys: List<String>, bld: BldModel, recent: SnapshotStateList<String>): List<String> {
	val out = mutableListOf<String>()
	repeat(minOf(perBatch, keys.size)) {
		// Keys carry the "p2w:" prefix inside bld, and both recent and already-chosen keys are
		// excluded. A null pick adds nothing, so the batch can be shorter than perBatch.
		bld.pick(keys.map { "p2w:$it" }, recent + out.map { "p2w:$it" })?.let{out.add(it.removePrefix("p2w:"))}
	}
	return out
}

private fun pairToWordReveal(revealedAfter: MutableState<Long?>, started: MutableLongState) {
	// Only the first reveal sets the time; later calls keep it.
	if (revealedAfter.value == null) revealedAfter.value = monoMillis() - started.longValue
}

// Records every pair of the batch with the elapsed time split evenly, then draws a new batch.
private fun pairToWordNext(missed: SnapshotStateList<String>, bld: BldModel, recent: SnapshotStateList<String>, revealedAfter: MutableState<Long?>, started: MutableLongState, batch: MutableState<List<String>>, perBatch: Int, keys: List<String>) {
	// The batch must be non-empty, since the time is divided by its size. A reveal time takes
	// precedence over the current elapsed time, so 3000 ms over 3 pairs records 1000 ms each.
	val ms = (revealedAfter.value ?: (monoMillis() - started.longValue)) / batch.value.size
	batch.value.forEach { p ->
		val ok = p !in missed
		bld.record("p2w:$p", ok, ms)
		bld.tally(ok)
	}
	// Marking the finished batch as recent before drawing keeps those pairs out of the next batch.
	recent.addAll(batch.value.map { "p2w:$it" })
	batch.value = pairToWordNewBatch(perBatch, keys, bld, recent)
}
