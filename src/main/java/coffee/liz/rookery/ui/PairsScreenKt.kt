package coffee.liz.rookery.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.decodeToImageBitmap

const val LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWX"

@Composable
fun decodeImage(bytes: ByteArray?): ImageBitmap? =
    remember(bytes) { bytes?.let { runCatching { it.decodeToImageBitmap() }.getOrNull() } }

@Composable
fun pairImage(m: AppModel, blob: String?): ImageBitmap? =
    decodeImage(remember(blob) { blob?.let { m.blob(it) } })

/**
 * Pairs screen: typing two pair letters glances at that pair, otherwise the selected pair is shown.
 */
@Composable
fun PairsScreen(m: AppModel) {
    var query by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf<String?>(null) }
    val focusRequester = remember { FocusRequester() }
    // Focus the search field on first display; requestFocus can throw, so a failure is ignored.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    // The glance is the first two letters of the query that name a pair.
    val code = query.uppercase()
    // Characters outside LETTERS are dropped before taking two, so "a-b" glances at "AB", while
    // "ay" yields only "A" (Y is not in LETTERS) and falls back to the selection.
    val glance = code.filter { it in LETTERS }.take(2)
    // A glance overrides the selection without changing it; once the query no longer yields two
    // letters, the selected pair shows again.
    val shownPair = if (glance.length == 2) glance else selected

    Panes {
        listPane {
            Column(Modifier.fillMaxSize().background(Ink)) {
                Text("Overview", color = Paper, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(start = 12.dp, top = 10.dp))
                OutlinedTextField(
                    value = query, onValueChange = { query = it }, singleLine = true,
                    label = { Text("")
                    },
                    placeholder = { Text("look via glance quickly at another pair, or press a key to walk first to match the project card showing first") },
                    modifier = Modifier.fillMaxWidth().padding(8.dp).focusRequester(focusRequester)
                )
                Text("Live overview -- query searches the two-letter project label formerly code",
                    color = Quiet, style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(horizontal = 12.dp))
                val all = m.pairs
                val q = query.uppercase()
                // This filter uses the whole uppercased query, including characters the glance
                // drops.
                val pairs = if (q.isBlank()) all else all.filter { it.code.startsWith(q) }
                Row(Modifier.weight(1f)) {
                    PairColumn(pairs) { selected = it }
                }
            }
        }
        detailPane {
            if (shownPair != null) {
                Column(Modifier.fillMaxSize().padding(16.dp)) {
                    Text(shownPair, color = Paper, style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.height(10.dp))
                    ImageStrip(m, shownPair)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Both must be cleared, or a leftover two-letter query would keep glancing
                        // and the empty state would never show.
                        OutlinedButton(onClick = { selected = null; query = "" }) { Text("") }
                    }
                    Spacer(Modifier.height(6.dp))
                }
            } else {
                SocraticEmpty("pick a pair")
            }
        }
    }
}
