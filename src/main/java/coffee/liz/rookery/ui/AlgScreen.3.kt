package coffee.liz.rookery.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coffee.liz.rookery.algs.AlgCase
import coffee.liz.rookery.algs.AlgStatus
import coffee.liz.rookery.puzzle.NxnCube

/**
 * a status that no case has is missing from counts, so it reads as 0.
 */
data class AlgStats(val phase: AlgPhase?, val total: Int, val counts: Map<AlgStatus, Int>) {
    val learned = counts[AlgStatus.LEARNED] ?: 0
    val needsWork = counts[AlgStatus.LEARNING] ?: 0
    val untouched = counts[AlgStatus.UNTOUCHED] ?: 0
}

/**
 * a null phase counts every case. a case with no stored status counts as untouched.
 */
fun algStats(cases: List<AlgCase>, statuses: Map<String, AlgStatus>, phase: AlgPhase?): AlgStats {
    val pool = if (phase == null) cases else cases.filter { it.phase == phase }
    return AlgStats(
        phase = phase,
        total = pool.size,
        counts = pool.groupingBy { statuses[it.id] ?: AlgStatus.UNTOUCHED }.eachCount(),
    )
}

/** the headline bar: features for the three phases, a segmented bar
 *  for F2L, plus the shades-of-blue key. */
@Composable
private fun AlgProgress(m: AppModel) {
    val c = Rk.c
    val t = Rk.t
    // the case list is read once and kept across recompositions.
    val cases = remember { AlgDb.cases }
    val scroll = rememberScrollState()

    Column(Modifier.padding(horizontal = c.pad).verticalScroll(scroll)) {
        Gap()
        Label("what you know", Modifier.padding(bottom = 10.dp), c.inkDim, t.h2)

        for (phase in listOf(AlgPhase.F2L, AlgPhase.OLL, AlgPhase.PLL)) {
            // keys each bar by its phase so its state stays with that phase.
            key(phase) {
                val st = algStats(cases, m.statuses, phase)
                BlueBar(st, phase.label, Modifier.padding(bottom = 7.dp))
            }
        }

        Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), Alignment.Center) {
            Text("147 cases total", color = c.inkMute, style = t.label)
        }

        Hr(dotted = true)
        Label("f2l", Modifier.padding(bottom = 4.dp), c.head, t.h2)
        Text(
            "42 pairs, no AUFs - full case names. " +
                "progress counts only learn / review / learned",
            Modifier.padding(bottom = 9.dp), c.inkDim, t.label,
        )
        SegmentedBar(algStats(cases, m.statuses, AlgPhase.F2L), Modifier.padding(bottom = 7.dp))

        Hr(dotted = true)
        ShadesOfBlueKey(Modifier.padding(bottom = 4.dp))

        Hr(dotted = true)
        // counts every stored status, not only cases of one phase.
        val up = m.statuses.values.count { it == AlgStatus.UPSTAIRS }
        Label(
            "on buffer upstairs: $up", Modifier.padding(bottom = 10.dp),
            if (up > 0) c.accent else c.inkDim, t.h2,
        )

        Text(
            "future: summary pills that deep-link into per-phase tabs. " +
                "f2l tracked per case now because the names are pronounceable. " +
                "for oll/pll set granularity later, e.g. \"track only T perms\". " +
                "a case can have 3-4 algs - pick one and your pick shows first; " +
                "open its case to switch. if one set will never see the buffer, " +
                "start that solve upstairs - two colors that never meet.",
            Modifier.padding(vertical = 10.dp), c.inkMute, t.label,
        )
        Gap(36.dp)
    }
}

@Composable
private fun CaseDetail(
    m: AppModel,
    c: AlgCase,
    status: AlgStatus,
    chosen: String,
) {
    // your own algorithm, held only while the box holds this case
    var custom by remember(c.id) {
        // starts filled only when the saved choice is your own, not one of the listed algs, so a
        // saved custom algorithm shows again when the case reopens.
        mutableStateOf(if (chosen !in c.algs) chosen else "")
    }
    // the case picture beside its name, group and status tabs
    Row(verticalAlignment = Alignment.CenterVertically) {
        CasePlan(c, chosen, 120.dp)
        Spacer(Modifier.width(14.dp))
        Column {
            BasicText("${c.set.uppercase()} ${c.name}", style = Rk.t.h1.copy(color = Rk.c.ink, fontSize = 26.sp))
            Label(c.group.lowercase(), color = Rk.c.inkDim)
            Tabs(
                entries = AlgStatus.entries,
                current = status,
                labelFor = { it.name.lowercase() },
                onSelect = { s -> m.repo.setAlgStatus(c.id, s) },
            )
        }
    }

    Hr()
    // picking the first listed alg stores null, which means the default. any other pick stores the
    // alg text itself.
    c.algs.forEach { a ->
        val sel = a == chosen
        Label(
            text = a,
            color = if (sel) Rk.c.accent else Rk.c.link,
            style = Rk.t.mono.copy(fontSize = 15.sp),
            modifier = Modifier
                .fillMaxWidth()
                .clickable { m.repo.setAlgChoice(c.id, if (a == c.algs.first()) null else a) }
                .padding(vertical = 4.dp),
        )
    }

    // your own algorithm: usable only if it solves this case,
    // allowing one final U turn.
    Gap(4.dp)
    Row(verticalAlignment = Alignment.CenterVertically) {
        RetroField(
            value = custom,
            onChange = { custom = it },
            placeholder = "your own",
            style = Rk.t.mono.copy(fontSize = 14.sp),
            contentDescription = "your own algorithm for ${c.name}",
            modifier = Modifier.weight(1f),
        )
        // solved means every sticker matches its face's center
        val valid = remember(custom) {
            // valid only if setup plus your algorithm leaves every face matching its center
            // sticker (index f * 9 + 4 of the 54), either directly or after one extra U, U2 or U'.
            // text that fails to parse or apply counts as invalid rather than throwing.
            custom.isNotBlank() && runCatching {
                val cube = NxnCube(3).apply(c.setup()).apply(AlgCase.clean(custom))
                (0 until 6).all { f -> (0 until 9).all { cube.stickers[f * 9 + it] == cube.stickers[f * 9 + 4] } } ||
                    listOf("U", "U2", "U'").any { u ->
                        val turned = cube.copy().apply(u)
                        (0 until 6).all { f ->
                            (0 until 9).all { turned.stickers[f * 9 + it] == turned.stickers[f * 9 + 4] }
                        }
                    }
            }.getOrDefault(false)
        }
        // saves the cleaned text, the same form the check above ran on.
        RetroButton("use", enabled = valid, onClick = { m.repo.setAlgChoice(c.id, AlgCase.clean(custom)) })
    }
    // the hint shows while the typed text is not a listed alg and is not already the saved choice,
    // compared after cleaning.
    if (custom.isNotBlank() && custom !in c.algs && chosen != AlgCase.clean(custom)) {
        Label(
            text = "only saved if it solves this case",
            color = Rk.c.inkDim,
            style = Rk.t.label,
        )
    }
    Hr()
    Label(
        "setup  ${c.setup(chosen)}",
        color = Rk.c.inkDim,
        style = Rk.t.mono.copy(fontSize = 13.sp),
    )
}
