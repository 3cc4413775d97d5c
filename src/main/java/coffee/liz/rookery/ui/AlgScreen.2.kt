package coffee.liz.rookery.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import coffee.liz.rookery.algs.AlgCase
import coffee.liz.rookery.algs.AlgSets
import coffee.liz.rookery.algs.AlgStatus
import coffee.liz.rookery.ui.Rk.c
import coffee.liz.rookery.ui.Rk.t

@Composable
fun AlgScreen(m: AppModel) {
    var set by remember { mutableStateOf(AlgSets.names.first()) }
    var drilling by remember { mutableStateOf(false) }
    // Selection is cleared whenever another set is chosen.
    var selected by remember(set) { mutableStateOf<String?>(null) }
    // Reading the store version makes this screen recompose on every store change, and prefs are
    // reloaded only when that version changes.
    val store = m.repo.store.version.collectAsState().value
    // Maps a case id to a status and an optional custom alg; a missing entry means the case has no
    // saved prefs.
    val prefs = remember(store) { m.repo.algPrefs() }
    val cases = AlgSets.cases(set)

    fun status(c: AlgCase) = prefs[c.id]?.first ?: AlgStatus.NEW
    fun alg(c: AlgCase) = prefs[c.id]?.second ?: c.alg    // custom wins

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Tabs(AlgSets.names, set, { it.uppercase() }, { set = it })
            Label("     ", color = c.inkDim)
            Tabs(listOf(false, true), drilling, { if (it) "drill" else "cases" }, { drilling = it })
            Spacer(Modifier.weight(1f))
            // Counts cover only the current set; NEW cases appear only in the total.
            val known = cases.count { status(it) == AlgStatus.KNOWN }
            val learning = cases.count { status(it) == AlgStatus.LEARNING }
            Label("$known known · $learning learning · ${cases.size}", color = c.inkDim, style = t.label)
        }
        Gap(6.dp)

        if (drilling) {
            AlgDrill(m, cases, ::status, ::alg)
            // In drill mode the case browser and detail pane are not drawn.
            return@Column
        }
        Panes {
            Column(main(Modifier).verticalScroll(rememberScrollState())) {
                // groupBy keeps groups in the order they first appear in the set's cases.
                for ((group, inGroup) in cases.groupBy { it.group }) {
                    Label(group.lowercase(), color = c.heading, style = t.heading)
                    FlowRow(Modifier.padding(bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        for (case in inGroup) {
                            val st = prefs[case.id]?.first ?: AlgStatus.NEW
                            val bg = when (st) {
                                AlgStatus.KNOWN -> c.accent.copy(0.25f); AlgStatus.LEARNING -> c.learning.copy(0.25f)
                                else -> c.panel
                            }
                            // The selection tint replaces the status colour, so a selected case
                            // does not show its status here.
                            Box(Modifier.clip(keys.shape).background(if (selected == case.id) c.accent.copy(0.35f) else bg)
                                .clickable { selected = case.id }.padding(horizontal = gap, vertical = 5.dp)) {
                                Label(case.name, color = if (selected == case.id) c.accent else c.ink, style = t.bodyMono)
                            }
                        }
                    }
                }
            }
            Column(sideScroll(side(Modifier, 400.dp))) {
                // Null when nothing is selected, which is always true right after switching sets.
                val case = cases.firstOrNull { it.id == selected }
                if (case == null) Label("no case selected", color = c.inkDim)
                else {
                    CaseDetail(m, case, status(case), alg(case))
                }
            }
        }
    }
}
