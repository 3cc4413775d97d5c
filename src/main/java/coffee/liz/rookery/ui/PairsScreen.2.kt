package coffee.liz.rookery.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coffee.liz.rookery.model.LetterPair
import kotlinx.coroutines.launch

@Composable
fun PairsScreen(m: AppModel) {
    val pairs = m.state.pairs
    // Sorted again only when the pairs instance changes, not on every recomposition.
    val keys = remember(pairs) { pairs.keys.sorted() }
    // Not keyed, so the selection survives changes to keys. It starts as "" when there are no
    // pairs yet, and the effect below fills it in later.
    var selected by remember { mutableStateOf(keys.firstOrNull() ?: "") }
    var query by remember { mutableStateOf("") }
    val imgs = m.pairImages
    val names = m.state.imageNames
    // Maps each prefix to how many image names share it. For example, three names with the prefix
    // "AB" give counts["AB"] = 3.
    val counts = remember(names) { names.map { it.imagePrefix() }.groupingBy { it }.eachCount() }
    val c = Rk.c

    // Keep selected valid as keys change.
    LaunchedEffect(keys) {
        // This only replaces an empty selection. A selected pair that has dropped out of keys is
        // kept as it is.
        if (selected.isEmpty() && keys.isNotEmpty()) selected = keys[0]
    }

    Row(Modifier.fillMaxSize().background(c.bg)) {
        // ---- left: control panel ----
        Column(
            Modifier.width(440.dp).fillMaxHeight().verticalScroll(rememberScrollState())
                .border(Dp.Hairline, c.border).padding(Space.s4),
            verticalArrangement = Arrangement.spacedBy(Space.s3),
        ) {
            // pair image + search state
            PairCard(m, selected, pairs[selected])

            HeadedPanel("BROWSE PAIRS", "${keys.size} pairs") {
                // Enter in the filter moves the selection to filterTarget's pick for the current
                // query.
                FilterBox(query, { query = it }, "filter pairs", onCommit = { selected = filterTarget(query, keys) })
                Table(Modifier.fillMaxWidth()) {
                    filteredPairs(keys, query, selected).forEach { pr ->
                        PairRow(pr, selected = (pr == selected), count = counts[pr] ?: 0) {
                            // Picking a row also clears the filter and any image search results,
                            // so the gallery shows the new pair.
                            selected = it; query = ""; m.clearImageSearch()
                        }
                    }
                }
            }

        }

        // ---- right: gallery ----
        Column(
            Modifier.fillMaxSize().padding(Space.s4),
            verticalArrangement = Arrangement.spacedBy(Space.s3),
        ) {
            val pfx = selected
            val list = names.filter { it.imagePrefix() == pfx }
            val title = if (m.imageSearchResults.isNotEmpty()) "MLB IMAGE SEARCH · ${list.size} RESULTS (tap to add)"
                        else "IMAGES · $pfx · ${list.size}"
            PanelHead(title)
            if (list.isEmpty()) {
                Centered(if (m.imageSearchResults.isNotEmpty()) "No MLB images found." else "No saved images.")
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(140.dp),
                    verticalArrangement = Arrangement.spacedBy(Space.s2),
                    horizontalArrangement = Arrangement.spacedBy(Space.s2),
                ) {
                    // Names are the item keys, so each name may appear only once in the list. Lazy
                    // grids reject duplicate keys.
                    items(list, key = { it }) { name -> GalleryCell(m, name, imgs[name]) }
                }
            }
        }
    }
}

@Composable
private fun PairCard(m: AppModel, pair: String, lp: LetterPair?) {
    // Keyed on the stored value as well as the pair, so an outside change to primary replaces
    // local edits.
    var word by remember(pair, lp?.primary) { mutableStateOf(lp?.primary ?: "") }
    var note by remember(pair, lp?.note) { mutableStateOf(lp?.note ?: "") }
    var alt by remember(pair) { mutableStateOf("") }
    var finding by remember(pair) { mutableStateOf(false) }
    // The search-box query the image lookup acts on.
    var query by remember(pair, lp?.primary) { mutableStateOf(lp?.primary ?: "") }

    val img = pairImage(m, lp?.image)
    val c = Rk.c

    Table(Modifier.fillMaxWidth()) {
        FilterBox(query, { query = it }, "player / word (Enter to find)", onCommit = null)

        BoxWithConstraints(
            Modifier.fillMaxWidth().height(188.dp).border(Dp.Hairline, c.border).background(c.panel2),
            contentAlignment = Alignment.Center,
        ) {
            if (img != null) {
                Image(bitmap = img, contentDescription = null,
                    modifier = Modifier.width(maxWidth).height(188.dp), contentScale = ContentScale.Fit)
            } else {
                Text("NO LETTER IMAGE", color = c.dim, fontFamily = JetBrainsMono, fontSize = 11.sp, letterSpacing = 1.5.sp)
            }
        }
        // Disabled for a blank query and while a search is running, so each card runs at most one
        // search at a time.
        Button(
            enabled = query.isNotBlank() && !finding,
            onClick = {
                val q = query; val p = pair
                finding = true
                m.scope.launch {
                    // q and p were captured at click time. The candidates therefore go to the pair
                    // that was searched, even if the selection changes while the search runs.
                    val cs = m.searchImages(q)
                    m.showImageCandidates(cs, p)
                    finding = false
                }
            },
            modifier = Modifier.padding(horizontal = Space.s3, vertical = Space.s2),
        ) {
            Text(if (finding) "FINDING…" else "FIND + PICK IMAGE ⏎", fontFamily = JetBrainsMono, letterSpacing = 1.sp, fontSize = 11.sp)
        }

        Row(Modifier.padding(Space.s3), verticalAlignment = Alignment.CenterVertically) {
            Text("no match? searching for", color = c.text3, fontSize = 10.sp,
                fontFamily = JetBrainsMono, letterSpacing = 1.sp, modifier = Modifier.padding(end = Space.s3))
            // Shows the query while alt is empty.
            Text(alt.ifEmpty { query }, fontSize = 10.sp, fontFamily = JetBrainsMono)
        }
        Text(word, fontFamily = JetBrainsMono, fontSize = 11.sp)
        Text(note, color = c.dim, fontFamily = JetBrainsMono, fontSize = 10.sp)
    }
}
