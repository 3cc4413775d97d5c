package coffee.liz.rookery.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import coffee.liz.rookery.bld.BldSetup
import coffee.liz.rookery.bld.PieceType
import coffee.liz.rookery.bld.Tracer
import coffee.liz.rookery.model.LetterPair
import coffee.liz.rookery.monoMillis
import coffee.liz.rookery.srs.Grade
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Answer handling for the word-to-pair and target trainers, and question generation for the
// target trainer.
private fun wordToPairAnswer(
    pairs: Map<String, LetterPair>,
    word: String,
    bld: BldModel,
    scope: CoroutineScope,
    verdict: MutableState<Pair<Boolean, Grade>?>,
    current: MutableState<String>,
    started: MutableLongState,
    recent: SnapshotStateList<String>,
    keys: List<String>,
    guess: String?,
) {
    // Ignores further answers while a verdict is already set, so one question is graded only once.
    if (verdict.value != null) return
    // A null guess is always wrong. Another key whose pair's primary word matches, ignoring case,
    // also counts as correct.
    val ok = guess != null && (guess == current.value || pairs[guess]?.primary?.equals(word, ignoreCase = true) == true)
    val elapsed = monoMillis() - started.longValue
    verdict.value = ok to bld.record("w2p:${current.value}", ok, elapsed, 2000)
    bld.tally(ok)
    scope.launch {
        // A wrong answer stays on screen longer so it can be read.
        delay(if (ok) 600 else 1800)
        recent.add("w2p:${current.value}")
        // Keys get the same "w2p:" prefix that record uses, so pick sees their history. The prefix
        // is stripped again.
        current.value = bld.pick(keys.map { "w2p:$it" }, recent)!!.removePrefix("w2p:")
    }
}

// Picks the next target question from the memo positions of the selected piece types, then
// sets up a fresh random scramble to ask it on.
private fun targetsNewQuestion(
    bld: BldModel,
    recent: SnapshotStateList<String>,
    setup: BldSetup,
    tracer: Tracer,
    types: MutableState<Set<PieceType>>,
    find: MutableState<Boolean>,
): TargetsQuestion {
    val items = types.value.flatMap { t ->
        bld.memoPositions(t).map {
            "${if (find.value) "find" else "name"}:${if (t == PieceType.CORNER) "c" else "e"}:$it"
        }
    }
    // Items look like "name:c:5", giving CORNER with home 5. The `!!` throws if no piece type is
    // selected.
    val parts = bld.pick(items, recent)!!.split(':')
    val type = if (parts[1] == "c") PieceType.CORNER else PieceType.EDGE
    val home = parts[2].toInt()
    val state = setup.stateOf(randomScramble())
    return TargetsQuestion(state, type, home, tracer.homes(state, type).indexOf(home))
}

private fun targetsAnswer(
    bld: BldModel,
    item: String,
    recent: SnapshotStateList<String>,
    scope: CoroutineScope,
    verdict: MutableState<Boolean?>,
    started: MutableLongState,
    setup: BldSetup,
    tracer: Tracer,
    types: MutableState<Set<PieceType>>,
    find: MutableState<Boolean>,
    question: MutableState<TargetsQuestion>,
    ok: Boolean,
) {
    if (verdict.value != null) return
    verdict.value = ok
    bld.record(item, ok, monoMillis() - started.longValue, 2000)
    bld.tally(ok)
    recent.add(item)
    scope.launch {
        delay(if (ok) 500 else 2000)
        question.value = targetsNewQuestion(bld, recent, setup, tracer, types, find)
    }
}

/**
 * Corners map to 0, and every other type maps to 1.
 */
private fun memoTrainerIdx(t: PieceType): Int = if (t == PieceType.CORNER) 0 else 1
