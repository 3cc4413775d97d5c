package coffee.liz.rookery.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coffee.liz.rookery.model.LetterPair

private fun searchToggle(m: AppModel, finding: MutableState<Boolean>, query: MutableState<String>) {
    // Opening the search with a query runs it at once; otherwise the results are cleared.
    finding.value = !finding.value
    if (finding.value && query.value.isNotBlank()) m.searchImages(query.value) else m.clearImageSearch()
}

/**
 * FlowRow sits behind Compose's experimental layout opt-in.
 */
@Composable
@OptIn(
    androidx.compose.foundation.layout.ExperimentalLayoutApi::class,
)
/**
 * Body of a pair's card. A null lp means the pair has nothing stored yet, and every part falls
 * back to placeholders and empty sets. The text states belong to the caller, which decides when
 * they reset.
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
            // With no main word a dimmed placeholder stands in; one null check drives both text
            // and colour.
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
        // Lit while the search panel is open.
        RetroButton("search", { searchToggle(m, finding, query) }, active = finding.value)
        Label(" · ", color = inkDim)
        RetroButton("file", { m.setPairImageFromFile(pair) })
        Label(" · ", color = inkDim)
        RetroButton(
            "paste",
            { m.setPairImageFromClipboard(pair) },
            help = "use the picture on the clipboard",
        )
        // Keyed on the stored image rather than the bitmap passed in, so removal stays on offer
        // even when no bitmap is shown.
        if (lp?.image != null) {
            Label(" · ", color = inkDim)
            // Passing null clears the stored image.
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
            // Without a key the panel holds only this hint, with no field or results.
            if (m.braveKey == null) {
                Label("No Brave key (see settings).", color = gold)
            } else {
                // Enter in the field searches as well as the button.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RetroField(
                        query.value,
                        { query.value = it },
                        modifier = Modifier.weight(1f),
                        label = "search",
                        onSubmit = { m.searchImages(query.value) },
                        contentDescription = "image search",
                    )
                    RetroButton(
                        "search",
                        onClick = { m.searchImages(query.value) },
                        enabled = query.value.isNotBlank(),
                    )
                }
                // While the panel is open the status appears here, dimmed, instead of in gold
                // above, so it shows in one place at a time.
                if (m.imageStatus.isNotEmpty()) Label(m.imageStatus, color = inkDim, style = Rk.t.label)
                // The results as thumbnails; only one that decodes can be picked.
                FlowRow(
                    modifier = Modifier.padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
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
            RetroField(
                word.value,
                { word.value = it },
                modifier = Modifier.weight(1f),
                onSubmit = { m.setPrimaryWord(pair, word.value) },
                contentDescription = "main word for $pair",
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
                contentDescription = "note for $pair",
            )
            RetroButton(
                "save",
                { m.setPairNote(pair, note.value) },
                enabled = note.value.trim() != (lp?.note ?: ""),
            )
        }
        // Every word but the main one, each can be promoted or removed.
        val others = (lp?.words ?: emptySet()).filterNot { it == lp?.primary }.sorted()
        Gap(4.dp)
        // The heading appears only when at least one other word exists.
        if (others.isNotEmpty()) Label("other words", color = inkDim)
        others.forEach { w ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Label(w, modifier = Modifier.weight(1f))
                RetroButton("use", { m.setPrimaryWord(pair, w) }, help = "make $w the main word")
                RetroButton("remove", { m.removeWord(pair, w) }, help = "remove $w")
            }
        }
        // Enter adds the word as well as the button.
        Row(verticalAlignment = Alignment.CenterVertically) {
            RetroField(
                alt.value,
                { alt.value = it },
                modifier = Modifier.weight(1f),
                label = "add word",
                onSubmit = {
                    m.addWord(pair, alt.value)
                    alt.value = ""
                },
            )
            RetroButton(
                "add",
                {
                    // The field empties right after the call, ready for the next word.
                    m.addWord(pair, alt.value)
                    alt.value = ""
                },
                enabled = alt.value.isNotBlank(),
            )
        }
    }
}
