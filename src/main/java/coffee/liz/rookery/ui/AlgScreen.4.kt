package coffee.liz.rookery.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coffee.liz.rookery.algs.AlgCase
import coffee.liz.rookery.algs.AlgStatus
import coffee.liz.rookery.model.formatTime
import coffee.liz.rookery.monoMillis

@Composable
private fun AlgDrill(m: AppModel, cases: List<AlgCase>, status: (AlgCase) -> AlgStatus, alg: (AlgCase) -> String) {
    // drill the cases marked as learning. with nothing marked, that's everything.
    val pool = cases.filter { status(it) == AlgStatus.LEARNING }.ifEmpty { cases }
    val ids = pool.map { "alg:${it.id}" }
    // ids that just came up, handed to pick along with the pool
    val recent = remember { mutableStateListOf<String>() }
    // keyed to ids so a changed pool picks again. ids carry the "alg:" prefix for pick, and it's
    // stripped so current compares against case ids.
    val currentState = remember(ids) { mutableStateOf(m.bld.pick(ids, recent)?.removePrefix("alg:")) }
    val current by currentState
    // started when the case comes up; shownAfter stays null until the answer is revealed
    val started = remember(current) { mutableLongStateOf(monoMillis()) }
    val shownAfterState = remember(current) { mutableStateOf<Long?>(null) }
    val shownAfter by shownAfterState
    // a null pick, or an id outside the current pool, shows the label and ends here.
    val ac = pool.find { it.id == current } ?: run { Label("nothing to drill"); return }

    // take focus as each case comes up so the key handler receives keys.
    // keyed to the case so each new drill re-takes it; runCatching since the request may fail.
    val focus = remember { FocusRequester() }
    LaunchedEffect(current) { runCatching { focus.requestFocus() } }

    Column(
        Modifier
            .fillMaxSize()
            .focusRequester(focus)
            .focusable()
            .onPreviewKeyEvent { ev ->
                if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                val space = ev.key == Key.Spacebar || ev.key == Key.Enter
                val miss = ev.key == Key.X || ev.key == Key.Backspace
                when {
                    // space or enter first reveals the answer, then a second press grades it as
                    // had; x or backspace only grades once the answer is shown.
                    shownAfter == null && space -> { algDrillReveal(shownAfterState, started); true }
                    shownAfter != null && space -> { algDrillGrade(m, ac, recent, ids, shownAfterState, started, currentState, true); true }
                    shownAfter != null && miss -> { algDrillGrade(m, ac, recent, ids, shownAfterState, started, currentState, false); true }
                    else -> false
                }
            },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { CasePlan(ac, alg(ac), if (LocalNarrow.current) 220.dp else 280.dp) }
        Label("setup  ${ac.setup(alg(ac))}", style = Rk.t.mono.copy(fontSize = 14.sp), color = Rk.c.inkDim)
        Gap()
        // copied to a local because a delegated property can't be smart-cast to non-null.
        val after = shownAfter
        if (after == null)
            RetroButton("show", { algDrillReveal(shownAfterState, started) }, tooltip = "show the algorithm (space)")
        else {
            BasicText("${ac.set.uppercase()} ${ac.name}", style = Rk.t.heading.copy(color = Rk.c.heading))
            BasicText(alg(ac), style = Rk.t.mono.copy(color = Rk.c.ink, fontSize = 22.sp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Label("${formatTime(after)}   ", color = Rk.c.inkDim, style = Rk.t.mono)
                RetroButton("had it", { algDrillGrade(m, ac, recent, ids, shownAfterState, started, currentState, true) }, tooltip = "had it (space)")
                Label(" · ", color = Rk.c.inkDim)
                RetroButton("missed", { algDrillGrade(m, ac, recent, ids, shownAfterState, started, currentState, false) }, tooltip = "missed (x)")
            }
        }
        Gap()
        // the none check is needed since pool matches cases in size when every case is learning
        // too.
        if (pool.size == cases.size && cases.none { status(it) == AlgStatus.LEARNING })
            Label("drilling the whole set; mark cases as learning to narrow it", color = Rk.c.inkDim, style = Rk.t.label)
    }
}
