/*
 * Renders the algorithm trainer: a bar choosing the set and between browsing and drilling, a grid
 * of case pictures grouped by group with a detail pane, and a timed drill. Per-case status and
 * chosen algorithm come from m.repo.algPrefs(), re-read whenever the store's version changes, so
 * writes through setAlgStatus and setAlgChoice reach the screen on the next recomposition.
 * CasePlan draws each case as a 5x5 plan of the state its setup leaves, and solvesCase checks a
 * typed algorithm by simulating it on an NxnCube. In the drill, the current case, its start time
 * and its reveal delay live in Compose state that algDrillReveal and algDrillGrade change, and
 * grading records through m.bld before picking the next case.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coffee.liz.rookery.algs.AlgCase
import coffee.liz.rookery.algs.AlgSets
import coffee.liz.rookery.algs.AlgStatus
import coffee.liz.rookery.model.formatTime
import coffee.liz.rookery.monoMillis
import coffee.liz.rookery.puzzle.NxnCube
import coffee.liz.rookery.ui.Rk.c
import coffee.liz.rookery.ui.Rk.t

// Draws the 5x5 plan grid of an algorithm case; OLL cases only mark the first colour.
@Composable
fun CasePlan(case: AlgCase, alg: String, size: Dp, modifier: Modifier = Modifier) {
    // Keyed on the case id and the algorithm, so the plan is rebuilt only when either changes;
    // entries below zero are left undrawn, and the others are face numbers indexing PLAN_COLORS.
    val plan = remember(case.id, alg) { AlgSets.plan(case.state(alg)) }
    val orientationOnly = case.set == "oll"
    Canvas(
        modifier
            .size(size)
            .semantics { contentDescription = "${case.set} ${case.name}" },
    ) {
        val thin = 0.34f
        // The width holds three full cells plus two edge cells of 0.34 unit each, so unit = width
        // / 3.68; a 100 px canvas gives unit ≈ 27.2 and edge cells ≈ 9.2, with cell 1 starting at
        // 9.2 and cell 4 at 90.8.
        val unit = this.size.width / (3f + 2f * thin)
        // Each coloured square is inset 6% of a unit on every side, so the dark rectangle drawn
        // beneath it shows as a border.
        val gap = unit * 0.06f
        for (i in 0 until 5) for (j in 0 until 5) {
            val f = plan[i][j]
            if (f < 0) continue
            // For OLL only face 0 keeps its colour and every other face is drawn grey, so only
            // orientation shows.
            val w = if (orientationOnly) {
                if (f == 0) PLAN_COLORS[0] else PLAN_OFF
            } else PLAN_COLORS[f]
            drawRect(
                color = Color(0xFF14181C),
                topLeft = Offset(casePlanStart(thin, unit, j), casePlanStart(thin, unit, i)),
                size = Size(casePlanSpan(thin, unit, j), casePlanSpan(thin, unit, i)),
            )
            drawRect(
                color = w,
                topLeft = Offset(casePlanStart(thin, unit, j) + gap, casePlanStart(thin, unit, i) + gap),
                size = Size(casePlanSpan(thin, unit, j) - 2f * gap, casePlanSpan(thin, unit, i) - 2f * gap),
            )
        }
    }
}

/**
 * Indexed by face number from the plan; entry 0 is also the one colour an OLL plan keeps.
 */
private val PLAN_COLORS = listOf(
    Color(0xFFFFD500), Color(0xFFFF8A00), Color(0xFF2DB84D),
    Color(0xFFF4F4F4), Color(0xFFE02424), Color(0xFF2266E0),
)

private val PLAN_OFF = Color(0xFF5A5F5C)

@Composable
fun AlgScreen(m: AppModel) {
    var set by remember { mutableStateOf(AlgSets.names.first()) }
    var drilling by remember { mutableStateOf(false) }
    // Selection is cleared whenever another set is chosen.
    val selected = remember(set) { mutableStateOf("") }
    // Collecting the version and keying prefs on it makes prefs a fresh read after every store
    // change, not a snapshot taken once.
    val version = m.repo.store.version.collectAsState().value
    val prefs = remember(version) { m.repo.algPrefs() }
    val cases = AlgSets.cases(set)

    // Cases with no stored entry count as NEW; a stored entry with a null algorithm falls back to
    // the first listed one.
    fun status(c: AlgCase) = prefs[c.id]?.first ?: AlgStatus.NEW
    fun alg(c: AlgCase) = prefs[c.id]?.second ?: c.algs.first()    // custom wins

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Tabs(AlgSets.names, set, { it.uppercase() }, { set = it })
            Label("     ", color = c.inkDim)
            Tabs(listOf(false, true), drilling, { if (it) "drill" else "cases" }, { drilling = it })
            Spacer(Modifier.weight(1f))
            // Counts cover only the set now chosen, and the last figure is that set's total.
            val known = cases.count { status(it) == AlgStatus.KNOWN }
            val learning = cases.count { status(it) == AlgStatus.LEARNING }
            Label("$known known · $learning learning · ${cases.size}", color = c.inkDim, style = t.label)
        }
        Gap(6.dp)

        // The drill replaces both panes; returning from the Column skips the browsing layout
        // below.
        if (drilling) {
            AlgDrill(m, cases, ::status, ::alg)
            return@Column
        }
        Panes {
            Column(Modifier.main().verticalScroll(rememberScrollState())) {
                // groupBy keeps groups in the order their first case appears in the set.
                for ((group, inGroup) in cases.groupBy { it.group }) {
                    Label(group.lowercase(), color = c.heading, style = t.heading)
                    FlowRow(Modifier.padding(bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        caseRows(inGroup, selected, prefs)
                    }
                }
            }
            Column(Modifier.side(400.dp).sideScroll()) {
                // After a set change the selection is empty, so no case matches and the
                // placeholder shows.
                val case = cases.firstOrNull { it.id == readSelected(selected) }
                if (case == null) Label("no case selected", color = c.inkDim)
                else {
                    CaseDetail(m, case, status(case), alg(case))
                }
            }
        }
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
        // Prefilled only when the chosen algorithm is not one of the listed ones, meaning it is a
        // saved custom one; keyed on the case id, so picking another case resets the field.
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
                items = AlgStatus.entries,
                selected = status,
                label = { it.name.lowercase() },
                onSelect = { s -> m.repo.setAlgStatus(c.id, s) },
            )
        }
    }

    Hr()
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
    // allowing a U turn before and after it.
    Gap(4.dp)
    Row(verticalAlignment = Alignment.CenterVertically) {
        RetroField(
            value = custom,
            onValueChange = { custom = it },
            placeholder = "your own",
            style = Rk.t.mono.copy(fontSize = 14.sp),
            description = "your own algorithm for ${c.name}",
            modifier = Modifier.weight(1f),
        )
        // solved means every sticker matches its face's center, but for an OLL case's last-layer sides
        val valid = remember(custom) { solvesCase(c, custom) }
        // The cleaned text is saved, and this is the only path for a custom algorithm to reach the
        // repo.
        RetroButton("use", enabled = valid, onClick = { m.repo.setAlgChoice(c.id, AlgCase.clean(custom)) })
    }
    // The hint shows for typed text that is neither a listed algorithm nor already the saved
    // choice.
    if (custom.isNotBlank() && custom !in c.algs && chosen != AlgCase.clean(custom)) {
        Label(
            text = "only saved if it solves this case",
            color = Rk.c.inkDim,
            style = Rk.t.label,
        )
    }
    Hr()
    // The setup follows the chosen algorithm, so a custom choice shows its own setup.
    Label(
        "setup  ${c.setup(chosen)}",
        color = Rk.c.inkDim,
        style = Rk.t.mono.copy(fontSize = 13.sp),
    )
}

/**
 * Whether [custom] solves case [c]: setup plus the alg, with one U, U2 or U' allowed before it
 * (the empty pre-turn first) and after it. Text that fails to parse or apply counts as invalid
 * rather than throwing.
 */
internal fun solvesCase(c: AlgCase, custom: String): Boolean {
    // valid only if every face matches its center sticker (index f * 9 + 4 of the 54);
    // an OLL case leaves the last layer's side stickers (the top row of R, F, L and B) free.
    fun free(f: Int, i: Int) = c.set == "oll" && f % 3 != 0 && i < 3
    // A face is solved when each of its nine stickers equals sticker 4, the centre, unless free()
    // excuses it.
    fun solved(cube: NxnCube) =
        (0 until 6).all { f -> (0 until 9).all { cube.stickers[f * 9 + it] == cube.stickers[f * 9 + 4] || free(f, it) } }
    // Each pre-turn is tried in turn, the empty one first; runCatching turns a parse or apply
    // failure into false for that try.
    return custom.isNotBlank() && listOf("", "U", "U2", "U'").any { pre -> runCatching {
        val cube = NxnCube(3).apply(c.setup()).apply(pre).apply(AlgCase.clean(custom))
        // Each final U turn is tried on a copy, so cube is left as it was for the next trial; with
        // four pre-turns and four endings, sixteen states are checked at most.
        solved(cube) || listOf("U", "U2", "U'").any { u -> solved(cube.copy().apply(u)) }
    }.getOrDefault(false) }
}

@Composable
private fun AlgDrill(m: AppModel, cases: List<AlgCase>, status: (AlgCase) -> AlgStatus, alg: (AlgCase) -> String) {
    // drill the cases marked as learning. with nothing marked, that's everything.
    val pool = cases.filter { status(it) == AlgStatus.LEARNING }.ifEmpty { cases }
    // The "alg:" prefix keeps these ids apart inside m.bld; it is stripped again wherever a pick
    // is read back.
    val ids = pool.map { "alg:${it.id}" }
    // ids that just came up, handed to pick along with the pool
    val recent = remember { mutableStateListOf<String>() }
    // Keyed on ids, so a change in the pool, such as marking a case learning, picks afresh; a null
    // pick leaves nothing to drill.
    val currentState = remember(ids) { mutableStateOf(m.bld.pick(ids, recent)?.removePrefix("alg:")) }
    val current by currentState
    // started when the case comes up; shownAfter stays null until the answer is revealed
    val started = remember(current) { mutableLongStateOf(monoMillis()) }
    val shownAfterState = remember(current) { mutableStateOf<Long?>(null) }
    val shownAfter by shownAfterState
    // Returns from the composable before any layout when the pick is null or has left the pool.
    val ac = pool.find { it.id == current } ?: run { Label("nothing to drill"); return }

    // take focus as each case comes up so the key handler receives keys.
    // keyed to the case so each new drill re-takes it; runCatching since the request may fail.
    val focus = remember { FocusRequester() }
    // Rerun on each new case; the request can fail before the node is attached, and runCatching
    // drops that failure.
    LaunchedEffect(current) { runCatching { focus.requestFocus() } }

    Column(
        Modifier
            .fillMaxSize()
            .focusRequester(focus)
            .focusable()
            .onPreviewKeyEvent { ev ->
                if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Space or Enter first reveals the answer and then grades it as known; X or
                // Backspace grades a miss only once revealed. Handled keys return true so they are
                // consumed.
                val space = ev.key == Key.Spacebar || ev.key == Key.Enter
                val miss = ev.key == Key.X || ev.key == Key.Backspace
                when {
                    shownAfter == null && space -> { algDrillReveal(shownAfterState, started); true }
                    shownAfter != null && space -> { algDrillGrade(m, ac, recent, ids, shownAfterState, started, currentState, true); true }
                    shownAfter != null && miss -> { algDrillGrade(m, ac, recent, ids, shownAfterState, started, currentState, false); true }
                    else -> false
                }
            },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Narrow layouts draw the plan at 220 dp instead of 280 dp.
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { CasePlan(ac, alg(ac), if (LocalNarrow.current) 220.dp else 280.dp) }
        Label("setup  ${ac.setup(alg(ac))}", style = Rk.t.mono.copy(fontSize = 14.sp), color = Rk.c.inkDim)
        Gap()
        // Read into a local so the null check below smart-casts it for formatTime.
        val after = shownAfter
        if (after == null)
            RetroButton("show", { algDrillReveal(shownAfterState, started) }, description = "show the algorithm (space)")
        else {
            BasicText("${ac.set.uppercase()} ${ac.name}", style = Rk.t.heading.copy(color = Rk.c.heading))
            BasicText(alg(ac), style = Rk.t.mono.copy(color = Rk.c.ink, fontSize = 22.sp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Label("${formatTime(after)}   ", color = Rk.c.inkDim, style = Rk.t.mono)
                RetroButton("had it", { algDrillGrade(m, ac, recent, ids, shownAfterState, started, currentState, true) }, description = "had it (space)")
                Label(" · ", color = Rk.c.inkDim)
                RetroButton("missed", { algDrillGrade(m, ac, recent, ids, shownAfterState, started, currentState, false) }, description = "missed (x)")
            }
        }
        Gap()
        // Shown only when the pool fell back to the whole set because nothing is marked learning.
        if (pool.size == cases.size && cases.none { status(it) == AlgStatus.LEARNING })
            Label("drilling the whole set; mark cases as learning to narrow it", color = Rk.c.inkDim, style = Rk.t.label)
    }
}

/** Width of cell [i] of a row: the outer cells 0 and 4 are thin, the others one unit wide. */
private fun casePlanSpan(thin: Float, unit: Float, i: Int): Float =
    if (i == 0 || i == 4) thin * unit else unit

/** Offset of cell [i] from the start of its row. */
private fun casePlanStart(thin: Float, unit: Float, i: Int): Float =
    if (i == 0) 0f else thin * unit + (i - 1) * unit

/**
 * Plain accessors over state holders, so the non-composable helpers below can read and write them.
 */
private fun readSelected(state: MutableState<String>): String = state.value

private fun writeSelected(state: MutableState<String>, s: String) { state.value = s }

/**
 * Same fallbacks as status() and alg() in AlgScreen, taken from a prefs map handed in.
 */
private fun statusOf(prefs: Map<String, Pair<AlgStatus, String?>>, c: AlgCase): AlgStatus =
    prefs[c.id]?.first ?: AlgStatus.NEW

private fun algOf(prefs: Map<String, Pair<AlgStatus, String?>>, c: AlgCase): String =
    prefs[c.id]?.second ?: c.algs.first()

private fun writeCurrent(state: MutableState<String?>, s: String?) { state.value = s }

private fun readStarted(state: MutableLongState): Long = state.longValue

private fun writeStarted(state: MutableLongState, l: Long) { state.longValue = l }

private fun readShownAfter(state: MutableState<Long?>): Long? = state.value

private fun writeShownAfter(state: MutableState<Long?>, l: Long?) { state.value = l }

// Remembers, once per round, how long the case was shown before the answer was revealed.
private fun algDrillReveal(shownAfter: MutableState<Long?>, started: MutableLongState) {
    // The guard keeps the first delay, so a second reveal, from key and button alike, does not
    // overwrite it.
    if (readShownAfter(shownAfter) == null)
        writeShownAfter(shownAfter, monoMillis() - readStarted(started))
}

// Records the answer with its time (reveal time if any, else time since start) and picks the next case.
internal fun algDrillGrade(
    model: AppModel, c: AlgCase, recent: SnapshotStateList<String>,
    ids: List<String>, shownAfter: MutableState<Long?>, started: MutableLongState,
    current: MutableState<String?>, ok: Boolean,
) {
    // The time is the reveal delay when one was recorded, else the time since the case came up;
    // 4000L is passed as given.
    model.bld.record("alg:${c.id}", ok, readShownAfter(shownAfter) ?: (monoMillis() - readStarted(started)), 4000L)
    // The case joins recent so the next pick sees it as just drilled.
    model.bld.tally(ok); recent.add("alg:${c.id}")
    // A round starts hidden and timed afresh, also when the pick is the same case again.
    writeShownAfter(shownAfter, null); writeStarted(started, monoMillis())
    // The pick reads recent, including the case just added.
    writeCurrent(current, model.bld.pick(ids, recent)?.removePrefix("alg:"))
}

@Composable
private fun FlowRowScope.caseRows(
    inGroup: List<AlgCase>, selected: MutableState<String>,
    prefs: Map<String, Pair<AlgStatus, String?>>) {
    inGroup.forEach { c ->
        val st = statusOf(prefs, c)
        // The selected case gets an accent outline, the others a plain edge; a click stores its
        // id, which the side pane reads to show its detail.
        Column(modifier = Modifier.then(
                if (c.id == readSelected(selected)) Modifier.outline(Rk.c.accent, 2.dp)
                else Modifier.edge(Rk.c, true))
            .clickable(onClick = { writeSelected(selected, c.id) }).padding(5.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally) {
            // Each thumbnail shows the algorithm chosen for that case, so a custom choice changes
            // its picture.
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
