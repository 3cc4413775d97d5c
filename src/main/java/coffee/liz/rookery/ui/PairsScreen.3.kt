package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PairsScreen(model: AppModel, nav: Nav) {
    ensureSel(model, nav.sub.letter)
    var query by remember { mutableStateOf("") }
    // Starts as null, so the side pane shows its placeholder until a pair is chosen.
    var selected by remember { mutableStateOf<String?>(null) }
    fun look(raw: String?) {
        val p = normPair(raw)
        // Input that `normPair` rejects leaves the current selection and route unchanged and only
        // shows a hint.
        if (p == null) {
            nav.toast("two letters, like AB")
            return
        }
        selected = p
        nav.go(Screen.PAIRS, p)
        // The pair is still selected and navigated to when it has no primary; the toast only
        // reports that it is empty.
        if (model.derived.pairs[p]?.primary == null) nav.toast(p + "  -  empty")
    }

    val focus = remember { FocusRequester() }
    // A local copy is needed because a delegated `var` cannot be smart-cast, so reading `shown`
    // lets the null check below make it non-null for `PairCard`.
    val shown = selected


    Panes {
        Column(
            modifier = main(Modifier),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Label("pair: ")
                RetroField(
                    value = query,
                    // the field holds at most two letters
                    onValueChange = { query = it.take(2) },
                    modifier = Modifier.width(72.dp).focusRequester(focus),
                    placeholder = "AB",
                    textStyle = Rk.t.mono.copy(fontSize = 22.sp),
                    contentDescription = "type a letter pair",
                )
                // Only pairs with a non-null primary count toward the filled total.
                val filled = model.derived.pairs.values.count { it.primary != null }
                Label(
                    text = "   $filled / 552",
                    color = Rk.c.inkDim,
                    style = Rk.t.label,
                )
            }
            Gap(6.dp)
            val pairs = model.derived.pairs
            PairGrid(
                pairs = pairs,
                shown = shown,
                onPick = { given ->
                    selected = given
                    query = given
                },
            )
        }
        Column(
            modifier = sideScroll(side(Modifier, 400.dp)),
        ) {
            if (shown != null) {
                PairCard(model, shown, model.derived.pairs[shown])
            } else {
                Label("no pair selected", color = Rk.c.inkDim)
            }
        }
    }
}
