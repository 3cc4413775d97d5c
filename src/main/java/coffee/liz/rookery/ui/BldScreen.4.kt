package coffee.liz.rookery.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coffee.liz.rookery.monoMillis

/**
 * Drill that shows a pair's word and image and asks for the two-letter pair it belongs to.
 */
@Composable
private fun WordToPair(m: AppModel) {
    val bld = m.bld
    // Only pairs with a primary word can be shown, so the rest are left out.
    val pairs = m.derived.pairs.filterValues { it.primary != null }
    // Sorted, and re-sorted only when the key set changes, so pick always gets the keys in a
    // stable order.
    val keys = remember(pairs.keys) { pairs.keys.sorted() }
    if (keys.isEmpty()) { Label("no letter pairs yet"); return }
    val scope = rememberCoroutineScope()
    val recent = remember { mutableStateListOf<String>() }
    // Keys are prefixed "w2p:" for pick and stripped back afterwards; chosen once here, later
    // changes come through grade.
    val current = remember { mutableStateOf(bld.pick(keys.map { "w2p:$it" }, emptyList())!!.removePrefix("w2p:")) }
    val item = current.value
    // Keyed on item, so the typed text, start time and verdict all reset when a new pair comes up.
    val typed = remember(item) { mutableStateOf("") }
    val started = remember(item) { mutableLongStateOf(monoMillis()) }
    val verdict = remember(item) { mutableStateOf<Pair<Boolean, Grade>?>(null) }
    val lp = pairs[item]
    val word = lp?.primary ?: ""
    val img = pairImage(m, lp?.image)
    val focus = remember { FocusRequester() }
    // requestFocus throws if the field isn't attached yet; that failure is ignored.
    LaunchedEffect(item) { runCatching { focus.requestFocus() } }

    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.weight(1f).fillMaxWidth().padding(bottom = 6.dp), contentAlignment = Alignment.Center) {
            if (img != null) {
                Image(img, contentDescription = word, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
        }
        BasicText(word, style = Rk.t.h1.copy(color = Rk.c.ink, fontSize = 44.sp, textAlign = TextAlign.Center))
        lp?.note?.let { Label(it, color = Rk.c.inkDim, style = Rk.t.body.copy(fontStyle = FontStyle.Italic)) }
        Gap()
        // Grades the entered pair against the current one; null when skipped with Tab.
        fun answer(entered: String?) {
            grade(bld, scope, pairs, word, entered, verdict, current, started, recent, keys)
        }
        // Input is upper-cased, kept to A to X and cut to two letters, so "ab3c" becomes "AB" and
        // is graded at once. Tab is consumed so focus stays put, and it counts as a skip.
        RetroField(
            typed.value,
            onChange = { v ->
                val clean = v.uppercase().filter { it in "ABCDEFGHIJKLMNOPQRSTUVWX" }.take(2)
                typed.value = clean
                if (clean.length == 2) answer(clean)
            },
            Modifier.width(110.dp).focusRequester(focus).onPreviewKeyEvent { ev ->
                if (ev.type == KeyEventType.KeyDown && ev.key == Key.Tab) { answer(null); true } else false
            },
            textStyle = Rk.t.mono.copy(fontSize = 40.sp, textAlign = TextAlign.Center),
            semantic = "pair for $word",
        )
        Box(Modifier.height(40.dp), contentAlignment = Alignment.Center) {
            // The polite live region lets screen readers announce the result, coloured by the
            // verdict's Boolean.
            verdict.value?.let { Label(item, Modifier.semantics { liveRegion = LiveRegionMode.Polite }, if (it.first) Rk.c.good else Rk.c.bad, Rk.t.heading.copy(fontSize = 20.sp)) }
        }
    }
}
