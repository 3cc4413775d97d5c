package coffee.liz.rookery.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import coffee.liz.rookery.bld.BldSetup
import coffee.liz.rookery.bld.Cube3
import coffee.liz.rookery.bld.PieceType
import coffee.liz.rookery.bld.Tracer
import kotlinx.coroutines.CoroutineScope

// A tapped slot counts as an answer only if it holds a corner or an edge piece;
// it is correct when it is the slot being asked for.
private fun targetsForSlot(
    s: Int,
    bld: BldModel, item: String, recent: SnapshotStateList<String>, scope: CoroutineScope,
    verdict: MutableState<BldState?>, started: MutableLongState, setup: BldSetup,
    tracer: Tracer,
    types: MutableState<Set<PieceType>>, find: MutableState<BldFind?>,
    q: MutableState<BldScreenTargetsQuestion>,
    where: Int,
) {
    if (Cube3.positionOf(PieceType.CORNER, s) != null ||
        Cube3.positionOf(PieceType.EDGE, s) != null
    ) {
        // Correctness compares raw slot indices, so only the exact asked slot passes.
        targetsAnswer(
            bld, item, recent, scope, verdict, started, setup, tracer, types, find, q,
            s == where,
        )
    }
}

private fun targetsLetterAnswer(
    setup: BldSetup, typed: MutableState<String>, q: MutableState<BldScreenTargetsQuestion>,
    bld: BldModel, item: String, recent: SnapshotStateList<String>, scope: CoroutineScope,
    verdict: MutableState<BldState?>, started: MutableLongState,
    tracer: Tracer, types: MutableState<Set<PieceType>>,
    find: MutableState<BldFind?>, v: String,
) {
    // Only the first letter counts, uppercased and with other characters dropped, so "b2" becomes
    // "B" and "3" becomes empty.
    val cap = v.uppercase().filter { it.isLetter() }.take(1)
    // Stored before the check so that input with no letter clears the shown letter.
    setTypedLetter(typed, cap)
    if (cap.isNotEmpty()) { // the typed letter is correct when the scheme maps it to the asked piece's home
        // A letter the scheme cannot place gives null, which is judged wrong rather than skipped.
        val target = setup.scheme.position(targetsQuestion(q).type, cap[0])
        targetsAnswer(
            bld, item, recent, scope, verdict, started, setup, tracer, types, find, q,
            target != null && target.toInt() == targetsQuestion(q).home,
        )
    }
}

// Toggles a piece type, but never removes the last selected one.
private fun toggleTargetType(t: PieceType, types: MutableState<Set<PieceType>>) =
    setTargetsTypes(
        types,
        if (t in targetsTypes(types) && targetsTypes(types).size > 1) targetsTypes(types) - t
        else targetsTypes(types) + t,
    )
