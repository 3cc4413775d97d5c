package coffee.liz.rookery.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coffee.liz.rookery.model.Puzzle
import coffee.liz.rookery.puzzle.Puzzles

/** A cube reference: 54 stickers unfolded into a nine-rows-by-twelve cross. [colors] is the
 *  54-entry per-sticker facelet array; [text] paints an optional glyph in each sticker; [marks]
 *  maps a *facelet index* to the glyph that facelet shows, taking precedence over [text];
 *  [dim] fades the stickers that are neither marked nor selected; [selected] outlines one sticker;
 *  [describe] names each sticker for accessibility; tapping a sticker passes its index to [onPick]. */
@Composable fun CubeNet(
    colors: IntArray,
    cell: Dp,
    modifier: Modifier = Modifier,
    text: (Int) -> String? = { null },
    marks: Map<Int, String> = emptyMap(),
    dim: Boolean = false,
    selected: Int? = null,
    describe: (Int) -> String? = { null },
    onPick: ((Int) -> Unit)? = null,
) {
    val faceFill = remember { Puzzles.colors(Puzzle.CUBE3).map { rgb(it) } }

    // Face -> (column,row) in the net, within the 4-wide by 3-tall cube cross.
    val at = listOf(1 to 0, 2 to 1, 1 to 1, 1 to 2, 0 to 1, 3 to 1)
    // The glyph is 56% of the cell, so a 40dp cell gives about 22.4sp.
    val glyphSize = LocalDensity.current.run { (cell * 0.56f).toSp() }

    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        repeat(9) { row ->
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                repeat(12) { col ->
                    val face = at.indexOfFirst { it.first == col / 3 && it.second == row / 3 }
                    // Cells outside the cross still take a cell-sized gap so later columns stay
                    // aligned; return@repeat moves on to the next column.
                    if (face < 0) { Spacer(Modifier.size(cell)); return@repeat }
                    // Stickers within a face run row-major, nine per face. For example, face 2
                    // sits at (1,1), so row 4, column 5 gives 18 + 1·3 + 2 = 23.
                    val i = face * 9 + row % 3 * 3 + col % 3
                    // The selected sticker counts as marked even when it has no entry in marks, so
                    // it is never dimmed.
                    val mark = marks.containsKey(i) || i == selected
                    // Every colors entry must be a valid index into faceFill, and colors needs at
                    // least 54 entries.
                    val base = faceFill[colors[i]]
                    val fill = if (dim && !mark) base.copy(alpha = 0.42f) else base
                    val glyph = marks[i] ?: text(i)
                    // Modifier order matters: a 0.5dp clear gap, then a 1dp dark frame, then the
                    // fill inside it.
                    Box(
                        Modifier
                            .size(cell)
                            .padding(0.5.dp)
                            .background(Color(0xFF14181C))
                            .padding(1.dp)
                            .background(fill)
                            .then(if (i == selected) Modifier.outline(Color(0xFFFF69B4), 2.dp) else Modifier)
                            .then(if (onPick != null) Modifier.clickable { onPick(i) } else Modifier)
                            .semantics { describe(i)?.let { contentDescription = it } },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Only stickers in marks are bold; a selected sticker without a mark stays
                        // normal weight.
                        if (glyph != null) BasicText(glyph, style = Rk.t.mono.copy(
                            color = Color.Black.copy(alpha = if (dim && !mark) 0.3f else 1f),
                            fontSize = glyphSize,
                            fontWeight = if (i in marks) FontWeight.Bold else FontWeight.Normal,
                        ))
                    }
                }
            }
        }
    }
}
