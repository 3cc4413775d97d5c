/*
 * Builds a letter-pair screen: a grid of every ordered pair of the letters A–X on one side, and an
 * editor card for the selected pair on the other. PairsScreen owns the typed query and the current
 * selection; typing two letters or clicking a grid cell changes the selection, and the card is
 * then drawn from that pair's entry in model.derived.pairs. The card keeps its edit fields in
 * remembered state holders, keyed on the pair and its stored values, and passes them to
 * pairCardContent, which sends each save, word, note and image action to the model. Image bytes
 * are decoded with failures turned into null, so a bad image shows a placeholder instead of
 * throwing.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coffee.liz.rookery.model.LetterPair
import org.jetbrains.compose.resources.decodeToImageBitmap

/**
 * The 24 letters A–X give 24 × 24 = 576 ordered pairs; leaving out the 24 doubled ones such as
 * "AA" leaves the 552 shown as the total beside the pair field.
 */
private const val LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWX"

/**
 * Decodes only when the array reference changes. Null bytes, or bytes that fail to decode, both
 * give null, so callers only need to check for null.
 */
@Composable
fun decodeImage(bytes: ByteArray?): ImageBitmap? =
    remember(bytes) { bytes?.let { runCatching { it.decodeToImageBitmap() }.getOrNull() } }

/**
 * The blob lookup is remembered per blob id, so it runs only when the id changes; a null id skips
 * the lookup and yields no image.
 */
@Composable
fun pairImage(m: AppModel, blob: String?): ImageBitmap? =
    decodeImage(remember(blob) { blob?.let { m.blob(it) } })

/** [raw] as an upper-case pair, or null unless it is two letters of A–X. */
private fun normPair(raw: String?): String? =
    raw?.trim()?.uppercase()?.takeIf { it.length == 2 && it.all { c -> c in LETTERS } }

@Composable
fun PairsScreen(model: AppModel) {
    // Raw text of the pair field, kept apart from the selection so that partial input such as one
    // letter doesn't clear the current pair.
    var query by remember { mutableStateOf("") }
    // The selected pair in normalised form, for example "AB"; null until something is picked.
    var selected by remember { mutableStateOf<String?>(null) }
    // Shared by the field's change and submit handlers. For example, " ab" becomes "AB" and is
    // selected, while "AZ" is refused because Z is not in A–X.
    fun look(raw: String?) {
        val p = normPair(raw)
        // Input that `normPair` rejects leaves the current selection unchanged and only
        // shows a hint.
        if (p == null) {
            model.say("two letters, like AB")
            return
        }
        selected = p
        // The pair is still selected when it has no primary; the toast only
        // reports that it is empty.
        if (model.derived.pairs[p]?.primary == null) model.say(p + "  -  empty")
    }

    val focus = remember { FocusRequester() }
    // Focus the pair field on first display; requestFocus can throw, so a failure is ignored.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Copied into a local because a delegated `by` variable can't be smart-cast; this lets the
    // null check below pass `shown` as a non-null String.
    val shown = selected


    Panes {
        Column(
            modifier = Modifier.main(),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Label("pair: ")
                RetroField(
                    value = query,
                    // the field holds at most two letters; two of them select the pair
                    onValueChange = { query = it.take(2); if (query.length == 2) look(query) },
                    modifier = Modifier.width(72.dp).focusRequester(focus),
                    placeholder = "AB",
                    style = Rk.t.mono.copy(fontSize = 22.sp),
                    onSubmit = { look(query) },
                    description = "type a letter pair",
                )
                // Counts only pairs that have a main word, so a pair holding just other words or a
                // note doesn't count toward the 552.
                val filled = model.derived.pairs.values.count { it.primary != null }
                Label(
                    text = "   $filled / 552",
                    color = Rk.c.inkDim,
                    style = Rk.t.label,
                )
            }
            Gap(6.dp)
            val pairs = model.derived.pairs
            // A picked cell also becomes the field's text so the two stay in sync. It skips
            // look(), so picking an empty cell shows no "empty" toast.
            PairGrid(
                pairs = pairs,
                selected = shown,
                onPick = { given ->
                    selected = given
                    query = given
                },
            )
        }
        Column(
            modifier = Modifier.side(400.dp).sideScroll(),
        ) {
            if (shown != null) {
                // The entry may be missing for a pair that has never been edited; PairCard takes
                // null and shows empty fields.
                PairCard(model, shown, model.derived.pairs[shown])
            } else {
                Label("no pair selected", color = Rk.c.inkDim)
            }
        }
    }
}

/** A-X grid; a cell is keyboard/a11y-discoverable with the word it will use. */
@Composable
private fun PairGrid(pairs: Map<String, LetterPair>, selected: String?, onPick: (String) -> Unit) {
    // Each cell is 78 by 22 dp; with the 24 dp label column, the grid is 24 × 78 + 24 = 1896 dp
    // wide and 25 × 22 = 550 dp tall, which is why it scrolls both ways.
    val p = Rk.c
    val cw = 78.dp; val ch = 22.dp
    Box(Modifier.fillMaxSize().edge(p, sunk = true).padding(3.dp)
        .verticalScroll(rememberScrollState()).horizontalScroll(rememberScrollState())) {
        Column {
            // The 24 dp spacer lines the column headings up with the row-label column below them.
            Row { Spacer(Modifier.size(24.dp, ch)); LETTERS.forEach {
                Box(Modifier.size(cw, ch), contentAlignment = Alignment.Center) {
                    BasicText("$it", style = Rk.t.heading.copy(color = p.heading)) } } }
            LETTERS.forEach { row ->
                Row {
                    Box(Modifier.size(24.dp, ch), contentAlignment = Alignment.Center) {
                        BasicText("$row", style = Rk.t.heading.copy(color = p.heading)) }
                    LETTERS.forEach { col ->
                        val key = "$row$col"; val pr = pairs[key]; val sel = key == selected
                        // The 1 dp padding comes before the background, so each coloured fill is
                        // inset and leaves a visible gap between cells. The later 3 dp padding
                        // only insets the text.
                        val cellMod = Modifier.size(cw, ch).padding(1.dp).then(
                            when {
                                // Diagonal cells get no fill, border or click handler and show no
                                // text, but they still get a description ending in "no word".
                                row == col -> Modifier                       // no self-pair
                                // A selected cell takes the selection colour over the difficulty
                                // tint.
                                sel -> Modifier.background(p.select)
                                else -> Modifier.background(p.accent.copy(alpha = (pr?.difficulty ?: 0.0).times(0.5).toFloat()))
                            }).then(if (row != col) Modifier.edge(p, sunk = false).clickable { onPick(key) } else Modifier)
                            .semantics { contentDescription = "$key ${pr?.primary ?: "no word"}" }
                            .padding(horizontal = 3.dp)
                        Box(cellMod, contentAlignment = Alignment.CenterStart) {
                            if (row != col) BasicText(pr?.primary ?: "",
                                style = Rk.t.label.copy(color = if (sel) p.selectInk else p.ink, fontSize = 12.sp),
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun PairCard(m: AppModel, pair: String, lp: LetterPair?) {
    // Keyed on the stored main word as well as the pair, so after a save or a "use" the field
    // reloads from the stored value. Otherwise the typed text survives recomposition.
    val word = remember(pair, lp?.primary) { mutableStateOf(lp?.primary ?: "") }
    val note = remember(pair, lp?.note) { mutableStateOf(lp?.note ?: "") }
    // Keyed on the pair alone, so changing pairs empties the add-word field.
    val alt = remember(pair) { mutableStateOf("") }
    // Also keyed on the pair alone, so moving to another pair always starts with the search panel
    // closed.
    val finding = remember(pair) { mutableStateOf(false) }
    // The search-box query the image lookup acts on.
    val query = remember(pair, lp?.primary) { mutableStateOf(lp?.primary ?: "") }

    // Loaded from the entry's image blob id; null when there is no entry, no image, or the bytes
    // don't decode.
    val img = pairImage(m, lp?.image)

    Column(Modifier.fillMaxWidth()) {
        pairCardContent(Rk.c, m, pair, lp, img, finding, query, word, note, alt)
    }
}

/**
 * Works on the holders owned by PairCard, so the flip is seen by the card's next composition and
 * by the search button's highlight.
 */
private fun searchToggle(m: AppModel, finding: MutableState<Boolean>, query: MutableState<String>) {
    // Opening the search with a query runs it at once; otherwise the results are cleared.
    finding.value = !finding.value
    if (finding.value && query.value.isNotBlank()) m.searchImages(query.value) else m.clearImageSearch()
}

@Composable
@OptIn(
    androidx.compose.foundation.layout.ExperimentalLayoutApi::class,
)
/**
 * An extension on ColumnScope so its sections stack inside PairCard's Column and can use weight().
 * It only reads and writes the holders it is given; their lifetime and reset rules belong to
 * PairCard.
 */
private fun ColumnScope.pairCardContent(
    p: Palette,
    m: AppModel,
    pair: String,
    lp: LetterPair?,
    image: ImageBitmap?,
    finding: MutableState<Boolean>,
    query: MutableState<String>,
    word: MutableState<String>,
    note: MutableState<String>,
    alt: MutableState<String>,
) {
    val ink = p.ink
    val inkDim = p.inkDim
    val gold = p.gold
    val heading = p.heading

    // The pair, with its main word and note beside it.
    Row(
        modifier = Modifier.fillMaxWidth().edge(p, true).padding(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(pair, style = Rk.t.mono.copy(color = heading, fontSize = 40.sp, fontWeight = FontWeight.Bold))
        Spacer(Modifier.width(14.dp))
        Column {
            // Shown dimmed as "no word yet" while the pair has no main word.
            BasicText(
                lp?.primary ?: "no word yet",
                style = Rk.t.h1.copy(color = if (lp?.primary == null) inkDim else ink, fontSize = 26.sp),
            )
            lp?.note?.let {
                Label(
                    it,
                    color = inkDim,
                    style = Rk.t.body.copy(fontStyle = FontStyle.Italic),
                )
            }
        }
    }

    // The pair's image, fitted into a fixed-height frame.
    Box(
        modifier = Modifier.fillMaxWidth().height(230.dp).edge(p, true),
        contentAlignment = Alignment.Center,
    ) {
        if (image != null) {
            // Falls back to the pair itself as the description when there is no main word.
            Image(
                bitmap = image,
                contentDescription = lp?.primary ?: pair,
                modifier = Modifier.fillMaxSize().padding(4.dp),
                contentScale = ContentScale.Fit,
            )
        } else {
            Label("no image", color = inkDim, style = Rk.t.label)
        }
    }

    // Ways to set the pair's image: search, file or clipboard, and removal once one is set.
    Row(
        modifier = Modifier.fillMaxWidth().edge(p, true).padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Label("image: ", color = inkDim)
        // Drawn as selected while the search panel is open.
        RetroButton("search", { searchToggle(m, finding, query) }, selected = finding.value)
        Label(" · ", color = inkDim)
        RetroButton("file", { m.setPairImageFromFile(pair) })
        Label(" · ", color = inkDim)
        RetroButton(
            "paste",
            { m.setPairImageFromClipboard(pair) },
            description = "use the picture on the clipboard",
        )
        // Removal passes a null image straight to the repository, and is only offered while the
        // entry names an image.
        if (lp?.image != null) {
            Label(" · ", color = inkDim)
            RetroButton("remove", { m.repo.setPairImage(pair, null) })
        }
    }

    // Status of the last image action, shown here while the search panel is closed.
    if (!finding.value && m.imageStatus.isNotEmpty()) {
        Label(m.imageStatus, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = gold, style = Rk.t.label)
    }

    // The image search panel; it needs a Brave key.
    if (finding.value) {
        Column(modifier = Modifier.fillMaxWidth().edge(p, true).padding(6.dp)) {
            // Without a key the panel shows only this message: no field, button or results.
            if (m.braveKey == null) {
                Label("No Brave key (see settings).", color = gold)
            } else {
                // Enter in the field searches as well as the button.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Typing only updates the query; a search runs on Enter or the button.
                    RetroField(
                        query.value,
                        { query.value = it },
                        modifier = Modifier.weight(1f),
                        placeholder = "search",
                        onSubmit = { m.searchImages(query.value) },
                        description = "image search",
                    )
                    // Disabled for a blank query.
                    RetroButton(
                        "search",
                        onClick = { m.searchImages(query.value) },
                        enabled = query.value.isNotBlank(),
                    )
                }
                if (m.imageStatus.isNotEmpty()) Label(m.imageStatus, color = inkDim, style = Rk.t.label)
                // The results as thumbnails; only one that decodes can be picked.
                FlowRow(
                    modifier = Modifier.padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // A result whose thumbnail bytes are missing or undecodable shows "…" and
                    // can't be clicked, so an image is never chosen unseen.
                    m.imageHits.forEach { hit ->
                        val thumb = decodeImage(m.thumbs[hit.thumbnail])
                        Box(
                            modifier = Modifier
                                .size(120.dp, 96.dp)
                                .background(p.field)
                                .edge(p, true)
                                .clickable(enabled = thumb != null) { m.useImage(pair, hit) }
                                .semantics { contentDescription = "use picture: ${hit.title}" },
                            contentAlignment = Alignment.Center,
                        ) {
                            if (thumb != null) {
                                Image(
                                    bitmap = thumb,
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize().padding(2.dp),
                                    contentScale = ContentScale.Fit,
                                )
                            } else {
                                Label("…", color = inkDim)
                            }
                        }
                    }
                }
            }
        }
    }

    // The pair's words: the main word, a note, the other words and a field to add one.
    Column(modifier = Modifier.fillMaxWidth().edge(p, true).padding(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label("word ", modifier = Modifier.width(48.dp), color = inkDim)
            // Edits stay local to this field until Enter or save passes the text to
            // setPrimaryWord.
            RetroField(
                word.value,
                { word.value = it },
                modifier = Modifier.weight(1f),
                onSubmit = { m.setPrimaryWord(pair, word.value) },
                description = "main word for $pair",
            )
            RetroButton(
                "save",
                { m.setPrimaryWord(pair, word.value) },
                // Lit only when the trimmed word differs from the stored main word.
                enabled = word.value.isNotBlank() && word.value.trim() != lp?.primary,
            )
        }
        Gap(4.dp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label("note ", modifier = Modifier.width(48.dp), color = inkDim)
            RetroField(
                note.value,
                { note.value = it },
                modifier = Modifier.weight(1f),
                onSubmit = { m.setPairNote(pair, note.value) },
                description = "note for $pair",
            )
            // A missing note counts as "", so the button lights for any change, including clearing
            // a stored note to blank; a note of "x" edited to "" enables it.
            RetroButton(
                "save",
                { m.setPairNote(pair, note.value) },
                enabled = note.value.trim() != (lp?.note ?: ""),
            )
        }
        // Every word but the main one, each can be promoted or removed.
        val others = (lp?.words ?: emptySet()).filterNot { it == lp?.primary }.sorted()
        Gap(4.dp)
        if (others.isNotEmpty()) Label("other words", color = inkDim)
        others.forEach { w ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Label(w, modifier = Modifier.weight(1f))
                RetroButton("use", { m.setPrimaryWord(pair, w) }, description = "make $w the main word")
                RetroButton("remove", { m.removeWord(pair, w) }, description = "remove $w")
            }
        }
        // Enter adds the word as well as the button.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The field is emptied right after its text is handed to addWord.
            RetroField(
                alt.value,
                { alt.value = it },
                modifier = Modifier.weight(1f),
                placeholder = "add word",
                onSubmit = {
                    m.addWord(pair, alt.value)
                    alt.value = ""
                },
            )
            RetroButton(
                "add",
                {
                    m.addWord(pair, alt.value)
                    alt.value = ""
                },
                enabled = alt.value.isNotBlank(),
            )
        }
    }
}
