package coffee.liz.rookery.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coffee.liz.rookery.model.Penalty
import coffee.liz.rookery.timer.TimerMachine

@Composable
fun RookeryApp(m: AppModel, insets: Modifier = Modifier) {
    // SYSTEM follows the platform setting, while LIGHT and DARK override it.
    val dark = when (m.themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    RookeryTheme(dark) {
        val p = Rk.c
        // Root bg fills the whole (insets-padded) window — the
        // "everything beyond content is background" rule.
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .background(p.bg)
                // Display fullscreen renders under the system bars.
                .then(if (m.displayMode) Modifier else insets),
        ) {
            // Below 700dp wide the compact layout is used. Header and Footer read the flag through
            // LocalNarrow rather than as a parameter.
            val narrow = maxWidth < 700.dp
            CompositionLocalProvider(LocalNarrow provides narrow) {
                Column(
                    Modifier
                        .fillMaxSize()
                        .then(
                            // Display mode: zero padding — the timer panel
                            // spans edge to edge.
                            if (m.displayMode) Modifier
                            else Modifier.padding(
                                horizontal = if (narrow) 8.dp else 14.dp,
                                vertical = if (narrow) 4.dp else 8.dp))) {
                    if (!m.displayMode) Header(m)
                    // weight(1f) gives the active screen all the height left between header and
                    // footer.
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        when (m.tab) {
                            Tab.TIMER -> TimerScreen(m)
                            Tab.BLD -> BldScreen(m)
                            Tab.ALGS -> AlgScreen(m)
                            Tab.IMPORT -> ImportScreen(m)
                            Tab.SETTINGS -> SettingsScreen(m)
                        }
                    }
                    if (!m.displayMode) Footer(m)
                }
                // Floating friend — not a layout participant.
                val tm = m.timer
                // The first match wins. Any tab but the timer is always FREE, and HAPPY is checked
                // before SAD, so a stopped DNF with a non-empty lastPbs still shows HAPPY.
                val mood = when {
                    m.tab != Tab.TIMER -> Mood.FREE
                    tm is TimerMachine.State.Running -> Mood.SOLVING
                    tm is TimerMachine.State.Ready -> Mood.READY
                    tm is TimerMachine.State.Inspecting -> Mood.WATCHING
                    tm is TimerMachine.State.Holding -> Mood.WATCHING
                    m.penguinSays != null && m.lastPbs.isNotEmpty() -> Mood.HAPPY
                    m.penguinSays != null && tm is TimerMachine.State.Stopped &&
                        tm.penalty == Penalty.DNF -> Mood.SAD

                    else -> Mood.FREE
                }
                // Display mode: the bare numbers are the point — no
                // mascot on the fullscreen timer.
                if (!m.displayMode) PenguinFriend(

                    mood,
                    m.penguinSays,
                    reducedMotion = m.reducedMotion,
                    size = if (narrow) 40.dp else 64.dp,
                )
                // This is drawn after the Column, so the party overlay sits above every screen.
                // Dismissing it clears m.party, which removes it.
                m.party?.let { party ->
                    PbParty(
                        party.title, party.detail, m.reducedMotion,
                        onDone = { m.party = null },
                    )
                }
            }
        }
    }
}

@Composable
private fun Header(m: AppModel) {
    val narrow = LocalNarrow.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        BasicText(
            "rookery",
            style = Rk.t.h1.copy(color = Rk.c.heading, fontSize = if (narrow) 18.sp else Rk.t.h1.fontSize),
        )
        Spacer(Modifier.width(if (narrow) 8.dp else 18.dp))
        // Mobile shortens the tab labels and their text size.
        val tab = m.tab
        val labelOf = { t: Tab -> if (narrow) t.short else t.label }
        val onSelect = { x: Tab -> m.tab = x }
        val textStyle = if (narrow) {
            Rk.t.body.copy(fontSize = 13.5.sp)
        } else {
            null
        }
        Tabs(
            items = Tab.entries,
            selected = tab,
            label = labelOf,
            style = textStyle,
            onSelect = onSelect,
        )
    }
    // Mobile: one bevel line under everything; desktop keeps the big rule.
    if (narrow) Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .height(2.dp)
            .edge(Rk.c, sunk = true))
    else Hr()
}

/** Persistent bottom row: a fixed leading slot, then tab-specific
 *  context and toggles. */
@Composable
private fun Footer(m: AppModel) {
    val narrow = LocalNarrow.current
    // Two-pixel bevel line on mobile; desktop keeps the rule.
    if (narrow) Box(
        Modifier
            .fillMaxWidth()
            .padding(top = 2.dp)
            .height(2.dp)
            .edge(Rk.c, sunk = true))
    else Hr()
    // The fixed 31dp height keeps the footer the same size whichever tab's controls it holds.
    Row(Modifier.height(31.dp), verticalAlignment = Alignment.CenterVertically) {
        // Fixed-width leading slot.
        Spacer(Modifier.width(if (narrow) 58.dp else 84.dp))
        val tab = m.tab
        when (tab) {
            Tab.TIMER -> {
                // Mobile: the timer's panes are switched from here.
                if (narrow) {
                    Tabs(
                        items = listOf("timer", "solves", "stats"),
                        selected = m.timerPane,
                        label = { it },
                        style = Rk.t.label,
                        onSelect = { m.timerPane = it },
                    )

                    // Pull display-mode to the far right, clear of the panes.
                    Spacer(Modifier.weight(1f))
                }
                RetroButton(
                    if (narrow) "display" else "display mode",
                    onClick = { m.changeDisplayMode(true) },
                    style = Rk.t.label)
            }
            Tab.BLD, Tab.ALGS -> {
                // Workspace context: session memo progress.
                if (narrow && m.bld.sessionTotal > 0) Label("${m.bld.sessionRight}/${m.bld.sessionTotal}", color = Rk.c.inkDim, style = Rk.t.mono)
            }
            else -> {

            }
        }
    }
}

/** Keyboard dispatch, pure against the model.
 *  Returns whether the event was consumed. */
fun handleTimerKey(m: AppModel, e: KeyEvent): Boolean {
    // Off the timer tab, every key is left for the other screens.
    if (m.tab != Tab.TIMER) return false
    // So is every key while a field on it has focus.
    if (m.typing) return false
    val down = e.type == KeyEventType.KeyDown
    val st = m.timer
    val running = st is TimerMachine.State.Running
    // Only key-down applies a penalty. With no solve recorded, the event is left unconsumed.
    if (e.isCtrlPressed && down) {
        // Penalty keys on the last solve (ctrl+1/2/3).
        val last = m.lastSolve() ?: return false
        when (e.key) {
            Key.One -> m.setPenalty(last.id, Penalty.NONE)
            Key.Two -> m.setPenalty(last.id, Penalty.PLUS2)
            Key.Three -> m.setPenalty(last.id, Penalty.DNF)
            else -> return false
        }
        return true
    }
    // Meta and Alt combinations are left unconsumed so they can reach other handlers.
    if (e.isMetaPressed || e.isAltPressed) return false
    val idle = st is TimerMachine.State.Idle || st is TimerMachine.State.Stopped
    // With the stackmat enabled it is the sole timer input: the
    // keyboard only reaches the timer via Escape (dismiss) and F
    // (display mode), both handled below.
    if (m.stackmat.enabled && e.key != Key.Escape && e.key != Key.F) return false
    return when {
        // Escape: out of display mode while idle, else cancel.
        e.key == Key.Escape && down -> {
            // Escape while idle outside display mode still goes to cancel.
            if (idle && m.displayMode) m.changeDisplayMode(false)
            else m.cancel()
            true
        }

        // F toggles display mode while idle. The F event is consumed
        // so it can't double as the idle-key start.
        e.key == Key.F && down && idle -> {
            m.changeDisplayMode(!m.displayMode)
            true
        }
        // Any key down while Running stops the solve. Escape is matched earlier and cancels
        // instead, and F never lands here mid-solve because its branch requires idle.
        running && down -> {
            m.press()
            true
        }
        e.key == Key.Spacebar && down -> {
            m.press()
            true
        }
        e.key == Key.Spacebar && !down -> {
            m.release()
            true
        }
        // Any key lifted while Stopped counts as the release.
        m.timer is TimerMachine.State.Stopped && !down -> {
            m.release()
            true
        }

        else -> false
    }
}
