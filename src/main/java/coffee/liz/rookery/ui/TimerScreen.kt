/*
 * Lays out the timer tab from one AppModel that holds all of its state: each composable reads
 * fields of m and calls m's methods for actions, and keeps nothing of its own except UI toggles.
 * TimerScreen starts a per-frame loop that calls m.frame(), and that loop is what moves m.now
 * forward for TimeDisplay's running and inspection readouts. The layout depends on displayMode,
 * LocalNarrow and the timerPane string, in that order. The sessions mode ("", "new" or "rename")
 * is remembered once in TimerScreen and passed down to Sessions. Touches on the time area are
 * routed through timerDeviceGesture.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coffee.liz.rookery.model.Event
import coffee.liz.rookery.model.Penalty
import coffee.liz.rookery.model.Solve
import coffee.liz.rookery.model.formatSolve
import coffee.liz.rookery.model.formatTime
import coffee.liz.rookery.puzzle.Puzzles
import coffee.liz.rookery.stats.StatKind
import coffee.liz.rookery.stats.StatSummary
import coffee.liz.rookery.timer.TimerMachine

/**
 * The timer tab: the time on a seven-segment display, the scramble and its preview, and the
 * session's solves and stats. Wide windows show the timer beside a side pane; narrow ones show
 * the pane the footer names in [AppModel.timerPane]. Display mode shows the time alone.
 */
@Composable
fun TimerScreen(m: AppModel) {
    // The clock: every frame advances m.now and ticks the machine (hold → ready, inspection).
    LaunchedEffect(m) { while (true) withFrameMillis { m.frame() } }
    // Display mode returns before the sessions mode is remembered, so that state is not created at
    // all. The whole screen is then one touch target.
    if (m.displayMode) {
        TimeDisplay(m, Modifier.fillMaxSize().background(Rk.c.bg).timerTouch(m))
        return
    }
    // The sessions list's mode: "" (none), "new" or "rename".
    val mode = remember { mutableStateOf("") }
    // This is null when no solve is picked, or when the picked id belongs to another session, so
    // switching sessions hides the card without clearing selectedSolveId.
    val selected = m.derived.sessionSolves.firstOrNull { it.id == m.selectedSolveId }
    // Narrow windows show one pane at a time; any timerPane value other than "solves" or "stats"
    // falls through to the timer itself.
    if (LocalNarrow.current) {
        when (m.timerPane) {
            "solves" -> Column(Modifier.fillMaxSize()) {
                Sessions(m, mode)
                // Here the card sits above the list, so TimerMain below is given null and the card
                // is never shown twice.
                selected?.let { SolveCard(m, it, Modifier.fillMaxWidth()) }
                Solves(m, Modifier.weight(1f))
            }
            "stats" -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) { Stats(m) }
            else -> TimerMain(m, null, Modifier.fillMaxSize())
        }
        return
    }
    Panes {
        // In the wide layout the card goes beside the time instead.
        TimerMain(m, selected, Modifier.main())
        Column(Modifier.side(380.dp)) {
            Sessions(m, mode)
            Solves(m, Modifier.weight(1f))
            // Weights share the height left after the capped sessions list: with 500 dp left,
            // solves get 500/1.8 ≈ 278 dp and stats ≈ 222 dp, each scrolling inside.
            Column(Modifier.weight(0.8f).sideScroll()) { Stats(m) }
        }
    }
}

/** Mouse or touch on the timer area times like the space bar. */
private fun Modifier.timerTouch(m: AppModel) = pointerInput(m) { awaitEachGesture { timerDeviceGesture(m) } }

@Composable
private fun TimerMain(m: AppModel, selected: Solve?, modifier: Modifier) {
    // This state belongs to TimerMain, so it resets whenever TimerMain leaves composition, for
    // example on a narrow pane switch.
    var showPrevious by remember { mutableStateOf(false) }
    Column(modifier) {
        Row(verticalAlignment = Alignment.Top) {
            // An empty scramble and a null scramble both show the ellipsis; the previous scramble
            // is shown dimmed so it is not mistaken for the current one.
            Label(
                (if (showPrevious) m.previousScramble else m.scramble)?.ifEmpty { null } ?: "…",
                Modifier.weight(1f),
                color = if (showPrevious) Rk.c.inkDim else null,
                style = Rk.t.mono.copy(fontSize = 18.sp),
            )
            // The button stays disabled until a previous scramble exists, and a second press
            // toggles back to the current scramble.
            RetroButton("previous", { showPrevious = !showPrevious },
                enabled = m.previousScramble != null, selected = showPrevious, style = Rk.t.label)
            // Showing the previous scramble is turned off first, so the freshly drawn scramble is
            // what appears.
            RetroButton("new scramble", { showPrevious = false; m.newScramble() }, style = Rk.t.label)
        }
        if (m.smartActive) SmartLine(m)
        // The status line appends " · error" only when an error is set.
        if (m.stackmat.enabled) {
            val s = m.stackmat
            Label("stackmat: ${if (s.live) "live" else "no signal"}${s.error?.let { " · $it" } ?: ""}",
                color = Rk.c.inkDim, style = Rk.t.label)
        }
        Row(Modifier.weight(1f).fillMaxWidth()) {
            // Only this box takes timing touches, so the buttons above it and the preview below
            // keep their own clicks.
            Box(Modifier.weight(1f).fillMaxHeight().timerTouch(m), contentAlignment = Alignment.Center) {
                TimeDisplay(m, Modifier.fillMaxWidth().fillMaxHeight(0.5f))
            }
            selected?.let { SolveCard(m, it, Modifier.width(300.dp)) }
        }
        Row(Modifier.fillMaxWidth().height(180.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Preview(m, Modifier.weight(1f).fillMaxHeight())
            val f = m.liveFacelets
            // The length check guards the 54-entry index below against a short or partial string.
            if (m.smartActive && f != null && f.length == 54) {
                // Each facelet letter becomes its index in "URFDLB", so 'R' gives 1; an unknown
                // character gives -1 and is clamped to 0, drawing in the first colour.
                CubeNet(IntArray(54) { "URFDLB".indexOf(f[it]).coerceAtLeast(0) }, cell = 12.dp)
            }
        }
    }
}

/** The time: inspection count-down, running time, or the result with its penalty. */
@Composable
private fun TimeDisplay(m: AppModel, modifier: Modifier) {
    val p = Rk.c
    fun inspection(since: Long?): String {
        // If there is no start time, the display shows zeros.
        if (since == null) return "0.00"
        val el = m.now - since
        // Whole seconds left, rounded up; then +2 until 17 s, then DNF.
        return when {
            // Adding 999 before dividing rounds up: with 3,200 ms left it shows 4, with exactly
            // 3,000 it shows 3, and with 1 ms it shows 1, so 0 is never shown before "+2".
            el < TimerMachine.INSPECTION_MS -> "${(TimerMachine.INSPECTION_MS - el + 999) / 1000}"
            // The bound is inclusive, so elapsed time exactly at INSPECTION_DNF_MS still shows
            // "+2".
            el <= TimerMachine.INSPECTION_DNF_MS -> "+2"
            else -> "dnF"
        }
    }
    fun result(ms: Long, penalty: Penalty) = when (penalty) {
        Penalty.NONE -> formatTime(ms)
        // The 2 s are added only for display: a 12,340 ms solve is formatted as 14,340 plus a
        // trailing "+", while ms itself stays unpenalised.
        Penalty.PLUS2 -> formatTime(ms + 2_000) + "+"
        Penalty.DNF -> "dnF"
    }
    // With the stackmat on, its packet drives the display entirely and the TimerMachine state is
    // ignored.
    val (text, color) = if (m.stackmat.enabled) {
        val pk = m.stackmat.packet
        // A missing packet shows zero in the dim colour. The checks run in order, so running wins
        // over ready and ready wins over handsDown.
        formatTime(pk?.ms ?: 0L) to when {
            pk == null -> p.inkDim
            pk.running -> p.ink
            pk.ready -> p.good
            pk.handsDown -> p.bad
            else -> p.ink
        }
    } else when (val t = m.timer) {
        TimerMachine.State.Idle -> "0.00" to p.ink
        is TimerMachine.State.Inspecting -> inspection(t.since) to p.gold
        is TimerMachine.State.Holding -> inspection(t.inspectingSince) to p.bad
        is TimerMachine.State.Ready -> inspection(t.inspectingSince) to p.good
        is TimerMachine.State.Running -> formatTime((m.now - t.since).coerceAtLeast(0))
            .let { if (m.runningHundredths) it else it.dropLast(1) } to p.ink
        is TimerMachine.State.Stopped -> {
            // The saved solve, once it is in, so a penalty changed afterwards shows.
            val s = m.derived.sessionSolves.lastOrNull()?.takeIf { it.id == m.lastSolveId && it.ms == t.ms }
            // The lookup requires the last saved solve to have both this id and this time; until
            // the store has it, the machine's own penalty is shown.
            val penalty = s?.penalty ?: t.penalty
            result(t.ms, penalty) to if (penalty == Penalty.DNF) p.bad else p.ink
        }
    }
    SevenSegment(text, color, p.ink.copy(alpha = 0.07f), modifier, fitTo = "00.00")
}

/** The smart cube against the scramble: the moves still to turn, or where it stands. */
@Composable
private fun SmartLine(m: AppModel) {
    val p = Rk.c
    val line = buildAnnotatedString {
        // The branches are tried in order: unread cube, solving, scrambled, correction plan, and
        // otherwise progress through the scramble.
        when {
            !m.smartKnown -> withStyle(SpanStyle(color = p.inkDim)) { append("reading the cube…") }
            m.smartRun -> {
                append("solving")
                // Blind events add the memo time once memoMs is set; before that they show the
                // bare " · memo".
                if (m.event.blind) append(m.memoMs?.let { " · memo ${formatTime(it)}" } ?: " · memo")
            }
            // The countdown text appears only when autoStart is not negative and the event is
            // blind or inspection is on.
            m.smartScrambled -> append(
                if (m.autoStart >= 0 && (m.event.blind || m.inspection)) "scrambled · starts in ${m.autoStart}s"
                else "scrambled",
            )
            m.smartCorrected -> {
                withStyle(SpanStyle(color = p.accent)) { append("fix: ") }
                append(m.smartPlan.joinToString(" "))
            }
            else -> m.smartSequence.forEachIndexed { i, mv ->
                val c = when {
                    // Done is checked before current, so a move that is both shows as dim.
                    i in m.smartDone -> p.inkDim
                    i == m.smartCurrent -> p.accent
                    else -> p.ink
                }
                // Each move is followed by a space, so the line ends with a trailing space.
                withStyle(SpanStyle(color = c)) { append("$mv ") }
            }
        }
    }
    Label(line, style = Rk.t.mono)
}

/** The scramble preview: the scrambler's SVG, else the scrambled puzzle drawn. */
@Composable
private fun Preview(m: AppModel, modifier: Modifier) {
    val svg = m.previewSvg
    val density = LocalDensity.current
    // The painter is keyed on the SVG text and the density, so it is rebuilt only when one of them
    // changes; a null SVG gives a null painter.
    val painter = remember(svg, density) { svg?.let { svgPainter(it, density) } }
    val state = m.previewState
    // The SVG is preferred; if there is neither an SVG nor a state, nothing is drawn and the space
    // stays empty.
    when {
        painter != null -> Image(painter, "scramble preview", modifier)
        state != null -> PuzzleView(state, Puzzles.colors(m.event.puzzle).map { rgb(it) }, modifier,
            description = "scramble preview")
    }
}

@Composable
private fun Sessions(m: AppModel, mode: MutableState<String>) {
    val current = m.derived.session
    // Pressing the active mode's button closes it, and pressing the other button switches to that
    // mode.
    fun toggle(to: String) { mode.value = if (mode.value == to) "" else to }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Heading("sessions", Modifier.weight(1f))
        RetroButton("new", { toggle("new") }, selected = mode.value == "new", style = Rk.t.label)
        RetroButton("rename", { toggle("rename") }, selected = mode.value == "rename", style = Rk.t.label)
        // Deleting does nothing without a current session, but it always closes any open mode.
        RetroButton("delete", { current?.let { m.deleteSession(it.id) }; mode.value = "" }, style = Rk.t.label)
    }
    when {
        // The event tabs start on the current session's event, or E333 when there is none; picking
        // an event creates the session and closes the mode.
        mode.value == "new" -> Tabs(Event.entries, current?.event ?: Event.E333, { it.short },
            { m.createSession(it); mode.value = "" }, style = Rk.t.label)
        // With no current session, rename has nothing to act on, so nothing is shown.
        current == null -> {}
        mode.value == "rename" -> {
            // The name is keyed on the session id, so switching sessions while renaming reseeds
            // the field with that session's name.
            var name by remember(current.id) { mutableStateOf(current.name) }
            val focus = remember { FocusRequester() }
            LaunchedEffect(Unit) { requestFocusLater(focus) }
            // While the field has focus, the timer's keys are typed into it.
            DisposableEffect(Unit) { onDispose { m.typing = false } }
            // m.typing follows the field's focus, and the DisposableEffect above clears it when
            // the field leaves, so the timer keys are not left routed to a closed field.
            RetroField(name, { name = it },
                Modifier.fillMaxWidth().focusRequester(focus).onFocusChanged { m.typing = it.isFocused },
                onSubmit = { m.renameSession(current.id, name); mode.value = "" },
                description = "session name")
        }
    }
    val items = m.derived.sessions
    val list = rememberLazyListState()
    // The selected session scrolls into sight when it changes and its row is out of sight.
    LaunchedEffect(current?.id) {
        val i = items.indexOfFirst { it.id == current?.id }
        // An index of -1, meaning no session or one not in the list, skips the scroll; a row that
        // is already visible is left where it is.
        if (i >= 0 && list.layoutInfo.visibleItemsInfo.none { it.index == i }) list.requestScrollToItem(i)
    }
    // The list is capped at 140 dp, so a long session list scrolls inside it rather than pushing
    // the solves down.
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 140.dp), list) {
        // Rows are keyed by session id. The content is given a callback that clears the picked
        // solve.
        items(items.size, SessionItemKey({ _, s -> s.id }, items), SessionItemContentType(items)) { i ->
            with(SessionItemContent(items, current, { m.selectedSolveId = null }, m, mode)) { Item(i) }
        }
    }
}

/** The session's solves, newest first, with the rolling ao5 and ao12. */
@Composable
private fun Solves(m: AppModel, modifier: Modifier) {
    val solves = m.derived.sessionSolves
    // asReversed gives a newest-first view, so row index 0 is the latest solve, while the results
    // are passed in the original oldest-first order.
    val items = solves.asReversed()
    val row = SolveTableRowContent(items, items.size, m, solves.map { it.result })
    Column(modifier) {
        Heading("solves")
        Row {
            HeaderCell("#", 0.7f); HeaderCell("time", 1.4f); HeaderCell("ao5", 1.3f); HeaderCell("ao12", 1.3f)
        }
        val list = rememberLazyListState()
        // A newly timed solve lands at the top, so the list scrolls up to it.
        LaunchedEffect(items.firstOrNull()?.id) { list.requestScrollToItem(0) }
        LazyColumn(Modifier.fillMaxWidth().weight(1f), list) {
            items(items.size, SolveItemKey({ _, s -> s.id }, items), SolveItemContentType(items)) { i ->
                row.invoke(this, i)
            }
        }
    }
}

/** The picked solve: its penalty, delete, and the replay of its recorded moves. */
@Composable
private fun SolveCard(m: AppModel, s: Solve, modifier: Modifier) {
    Panel(modifier, sunken = true) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label(formatSolve(s), Modifier.weight(1f), style = Rk.t.heading)
            RetroButton("close", { m.selectedSolveId = null }, style = Rk.t.label)
        }
        Label(s.scramble, color = Rk.c.inkDim, style = Rk.t.mono)
        s.memoMs?.let { Label("memo ${formatTime(it)}", color = Rk.c.inkDim, style = Rk.t.label) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A new penalty goes through setPenalty, and TimeDisplay shows it through the saved
            // solve.
            Tabs(Penalty.entries, s.penalty, { it.code }, { m.setPenalty(s.id, it) }, Modifier.weight(1f))
            RetroButton("delete", { m.deleteSolve(s.id) })
        }
        // Replay is offered only for solves with recorded moves.
        if (s.moves != null) {
            // A replay that belongs to another solve counts as none here, so this card shows its
            // own replay button.
            val r = m.replay?.takeIf { it.solveId == s.id }
            if (r == null) RetroButton("replay", { m.startReplay(s) })
            else {
                PuzzleView(r.state, Puzzles.colors(s.event.puzzle).map { rgb(it) },
                    Modifier.fillMaxWidth().height(200.dp), anim = r.anim, description = "replay of the solve")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Label("move ${r.index}/${r.total}  ", color = Rk.c.inkDim, style = Rk.t.label)
                    RetroButton("stop", { m.stopReplay() })
                }
            }
        }
    }
}

/** The session's stats and the event's across every session. */
@Composable
private fun Stats(m: AppModel) {
    // The first table covers this session; the second covers the event across all sessions.
    StatTable("session", m.derived.sessionStats)
    Gap()
    StatTable("all ${m.event.short}", m.derived.eventStats)
}

@Composable
private fun StatTable(title: String, s: StatSummary) {
    Heading(title)
    Label("${s.solved}/${s.count} solved · mean ${formatTime(s.mean, true)}", color = Rk.c.inkDim, style = Rk.t.label)
    Table(Modifier.fillMaxWidth()) {
        Row { HeaderCell("", 1f); HeaderCell("current", 1.3f); HeaderCell("best", 1.3f) }
        for (l in s.lines) Row {
            Cell(l.kind.label, 1f, style = Rk.t.label)
            // Single rows pass false and every other kind passes true, which is the same flag the
            // mean line passes.
            Cell(formatTime(l.current, l.kind != StatKind.SINGLE), 1.3f)
            Cell(formatTime(l.best, l.kind != StatKind.SINGLE), 1.3f)
        }
    }
}
