package coffee.liz.rookery.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coffee.liz.rookery.monoMillis
import coffee.liz.rookery.algs.AlgCase
import coffee.liz.rookery.algs.AlgStatus

/** Width of cell [i] of a row: the outer cells 0 and 4 are thin, the others one unit wide. */
private fun span(thin: Float, unit: Float, i: Int): Float =
    if (i == 0 || i == 4) thin * unit else unit

/** Offset of cell [i] from the start of its row. */
private fun start(thin: Float, unit: Float, i: Int): Float =
    if (i == 0) 0f else thin * unit + (i - 1) * unit

private fun readSet(delegate: MutableState<String>): String = delegate.value

private fun writeSet(delegate: MutableState<String>, s: String) { delegate.value = s }

private fun readDrilling(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun writeDrilling(delegate: MutableState<Boolean>, z: Boolean) { delegate.value = z }

private fun readSelected(delegate: MutableState<String>): String = delegate.value

private fun writeSelected(delegate: MutableState<String>, s: String) { delegate.value = s }

private fun readVersion(delegate: State<Long>): Long = delegate.value

/**
 * Cases with no saved entry count as NEW.
 */
private fun statusOf(prefs: Map<String, Pair<AlgStatus, String>>, c: AlgCase): AlgStatus =
    prefs[c.id]?.first ?: AlgStatus.NEW

/**
 * With no saved choice, the case's first alg is shown. An empty algs list makes first() throw.
 */
private fun algOf(prefs: Map<String, Pair<AlgStatus, String>>, c: AlgCase): String =
    prefs[c.id]?.second ?: c.algs.first()

private fun readCustom(delegate: MutableState<String>): String = delegate.value

private fun writeCustom(delegate: MutableState<String>, s: String) { delegate.value = s }

private fun readCurrent(delegate: MutableState<String?>): String? = delegate.value

private fun writeCurrent(delegate: MutableState<String?>, s: String?) { delegate.value = s }

private fun readStarted(delegate: MutableLongState): Long = delegate.longValue

private fun writeStarted(delegate: MutableLongState, l: Long) { delegate.longValue = l }

private fun readShownAfter(delegate: MutableState<Long?>): Long? = delegate.value

private fun writeShownAfter(delegate: MutableState<Long?>, l: Long?) { delegate.value = l }

// Remembers, once per round, how long the case was shown before the answer was revealed.
private fun reveal(shownAfter: MutableState<Long?>, started: MutableLongState) {
    // Only the first reveal in a round is timed. Later reveals keep the earlier value until
    // shownAfter is set back to null.
    if (readShownAfter(shownAfter) == null)
        writeShownAfter(shownAfter, monoMillis() - readStarted(started))
}

// Records the answer with its time (reveal time if any, else time since start) and picks the next case.
private fun grade(
    model: AppModel, c: AlgCase, recent: SnapshotStateList<String>,
    ids: List<String>, shownAfter: MutableState<Long?>, started: MutableLongState,
    current: MutableState<String?>, ok: Boolean,
) {
    // The time reported is the reveal time when the answer was revealed, otherwise the time
    // elapsed since the round started. Entries are keyed with the "alg:" prefix, which must match
    // the keys in recent and ids.
    model.bld.record("alg:${c.id}", ok, readShownAfter(shownAfter) ?: (monoMillis() - readStarted(started)), 4000L)
    // The graded case is added to recent before picking, so pick already sees it.
    model.bld.tally(ok); recent.add("alg:${c.id}")
    // Stores the case id without its "alg:" prefix. If pick returns null, current becomes null.
    writeCurrent(current, model.bld.pick(ids, recent)?.removePrefix("alg:"))
}

@Composable
private fun FlowRowScope.caseRows(
    inGroup: List<AlgCase>, selected: MutableState<String>,
    prefs: Map<String, Pair<AlgStatus, String>>) {
    inGroup.forEach { c ->
        val st = statusOf(prefs, c)
        // The selected case gets the accent outline and the others get the plain edge. Padding
        // comes after clickable, so the padded area also takes clicks.
        Column(modifier = Modifier.then(
                if (c.id == readSelected(selected)) Modifier.outline(Rk.c.accent, 2.dp)
                else Modifier.edge(Rk.c, true))
            .clickable(onClick = { writeSelected(selected, c.id) }).padding(5.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally) {
            CasePlan(c, algOf(prefs, c), 58.dp)
            Label(c.name,
                style = Rk.t.label,
                color = when (st) {
                    AlgStatus.KNOWN -> Rk.c.good
                    AlgStatus.LEARNING -> Rk.c.gold
                    AlgStatus.NEW -> Rk.c.inkDim
                })
        }
    }
}
