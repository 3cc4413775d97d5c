package coffee.liz.rookery.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coffee.liz.rookery.model.LetterPair

/**
 * Twenty-four letters, so the grid is 24 by 24 and every key is the row letter followed by the
 * column letter.
 */
private const val LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWX"

/** A-X grid; a cell is keyboard/a11y-discoverable with the word it will use. */
@Composable
private fun PairGrid(pairs: Map<String, LetterPair>, selected: String, onPick: (String) -> Unit) {
    val p = Rk.c
    val cw = 78.dp; val ch = 22.dp
    // 24 columns at 78dp plus the 24dp label column make 1896dp, so the grid scrolls both ways.
    Box(edge(Modifier.fillMaxSize(), p, raised = false).padding(3.dp)
        .verticalScroll(rememberScrollState()).horizontalScroll(rememberScrollState())) {
        Column {
            // This spacer matches the 24dp row-label column so the column headings line up.
            Row { Spacer(Modifier.size(24.dp, ch)); LETTERS.forEach {
                Box(Modifier.size(cw, ch), contentAlignment = Alignment.Center) {
                    BasicText("$it", style = Rk.t.heading.copy(color = p.heading)) } } }
            LETTERS.forEach { row ->
                Row {
                    Box(Modifier.size(24.dp, ch), contentAlignment = Alignment.Center) {
                        BasicText("$row", style = Rk.t.heading.copy(color = p.heading)) }
                    LETTERS.forEach { col ->
                        val key = "$row$col"; val pr = pairs[key]; val sel = key == selected
                        val cellMod = Modifier.size(cw, ch).padding(1.dp).then(
                            when {
                                // Diagonal cells get no fill, no border and no click handler, so
                                // they can never be picked.
                                row == col -> Modifier                       // no self-pair
                                // A selected cell shows the select colour instead of its
                                // difficulty shade.
                                sel -> Modifier.background(p.select)
                                else -> Modifier.background(p.accent.copy(alpha = (pr?.difficulty ?: 0.0).times(0.5).toFloat()))
                            }).then(if (row != col) edge(Modifier, p, raised = true).clickable { onPick(key) } else Modifier)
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
