/*
 * Renders a string as a slanted seven-segment readout on a Compose Canvas. SevenSegment derives
 * one shared scale from the widths of the text and of fitTo, then walks the characters left to
 * right: punctuation is drawn directly, and each other character's segment set goes to drawGlyph.
 * drawGlyph outlines seven hexagonal segments and colours each one lit or ghost, and every
 * coordinate passes through point, which converts cell units to pixels and adds the slant.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

private const val H = 1.8f      // digit height, cell units (width 1.0)
private const val T = 0.17f     // segment thickness
private const val SKEW = 0.07f  // horizontal slant per unit of height

/**
 * Segment letters follow drawGlyph's layout: a top, b and c right, d bottom, e and f left, g
 * middle. A character missing from this map gets an empty set, so all seven segments draw in the
 * ghost colour.
 */
private val SEGMENTS: Map<Char, String> = mapOf(
    '0' to "abcdef", '1' to "bc", '2' to "abged", '3' to "abgcd",
    '4' to "fgbc", '5' to "afgcd", '6' to "afgedc", '7' to "abc",
    '8' to "abcdefg", '9' to "abcdfg", 'd' to "bcdeg", 'n' to "ceg",
    'F' to "aefg", '-' to "g", ' ' to "",
)

/**
 * Draws [text] as a slanted seven-segment display on a Compose Canvas.
 * Lit segments use [on], unlit ones use [ghost].
 *
 * @param fitTo a string whose width drives the size fit, so shorter texts
 *   render at the same size as [fitTo] in the same slot.
 */
@Composable
fun SevenSegment(
    text: String,
    on: Color,
    ghost: Color,
    modifier: Modifier = Modifier,
    fitTo: String = text,
) {
    Canvas(modifier = modifier) {
        val cells = text.map { cellWidth(it) }
        val gapCells = 0.22f
        fun total(s: String) =
            s.sumOf { cellWidth(it).toDouble() }.toFloat() + gapCells * (s.length - 1).coerceAtLeast(0)

        val textUnits = cells.sum() + gapCells * (text.length - 1).coerceAtLeast(0)
        val fitUnits = maxOf(textUnits, total(fitTo))
        // Picks the largest scale that fits both the height and the width, where the width
        // includes the slant overhang H*SKEW = 0.126. For example, "12:34" spans 4.3 cells plus 4
        // gaps of 0.22, which is 5.18 units.
        val unit = minOf(size.width / (fitUnits + H * SKEW), size.height / H)
        val slantPad = H * SKEW * unit  // reserve the forward slant's overhang
        // Centres the text's own width rather than fitTo's, then moves left by half the overhang.
        var x = (size.width - textUnits * unit) / 2 - slantPad / 2
        val y = (size.height - H * unit) / 2
        text.forEachIndexed { i, c ->
            val seg = when (c) {
                '+' -> { // plus: a small cross around mid-height
                    val arm = 0.6f * unit
                    drawRect(on, point(x, y, unit, 0.05f, H / 2 - 0.085f), Size(arm, T * unit))
                    drawRect(on, point(x, y, unit, 0.35f - 0.085f, H / 2 - 0.3f), Size(T * unit, arm))
                    // Null means the shape is already drawn, so no ghost segments appear behind
                    // it.
                    null
                }
                '.' -> { // period: a small block at the baseline
                    drawRect(
                        on,
                        point(x, y, unit, 0.02f, H - T),
                        Size(T * unit, T * unit),
                    )
                    null
                }
                ':' -> {
                    drawRect(on, point(x, y, unit, 0.02f, 0.54f), Size(T * unit, T * unit))
                    drawRect(
                        on,
                        point(x, y, unit, 0.02f, H * 0.7f - T),
                        Size(T * unit, T * unit),
                    )
                    null
                }
                else -> SEGMENTS[c] ?: ""
            }
            if (seg != null) drawGlyph(x, y, unit, seg, on, ghost)
            // Advances by each character's own cell width, so a colon takes only 0.3 cells plus
            // the gap.
            x += (cells[i] + gapCells) * unit
        }
    }
}

private fun cellWidth(c: Char) = when (c) { '.', ':' -> 0.3f; '+' -> 0.7f; else -> 1f }

/**
 * The x shift SKEW*(H-py) is zero at the baseline and 0.126 units at the top, which slants glyphs
 * forward.
 */
private fun point(x: Float, y: Float, u: Float, px: Float, py: Float) =
    Offset(x + u * (px + SKEW * (H - py)), y + u * py)

private fun DrawScope.drawGlyph(
    x: Float,
    y: Float,
    u: Float,
    segments: String,
    on: Color,
    ghost: Color,
) {
    // All seven segments are drawn every time, so unlit ones stay visible in the ghost colour.
    fun seg(s: Char) = if (s in segments) on else ghost
    fun p(px: Float, py: Float) = point(x, y, u, px, py)
    fun poly(c: Color, pts: List<Offset>) {
        val path = Path().apply {
            moveTo(pts[0].x, pts[0].y)
            pts.drop(1).forEach { lineTo(it.x, it.y) }
            close()
        }
        drawPath(path, c)
    }
    val t = T
    val half = t / 2
    val inset = 0.03f // segment ends pull back from the corners
    // Draws a hexagon centred on row py, with pointed ends pulled in from the cell edges by the
    // inset.
    fun horizontal(py: Float, c: Color) {
        poly(c, listOf(
            p(inset + half, py),
            p(t + inset, py - half),
            p(1f - t - inset, py - half),
            p(1f - inset - half, py),
            p(1f - t - inset, py + half),
            p(t + inset, py + half),
        ))
    }
    fun vertical(px: Float, py0: Float, py1: Float, c: Color) {
        poly(c, listOf(
            p(px, py0 + inset),
            p(px + half, py0 + half + inset),
            p(px + half, py1 - half - inset),
            p(px, py1 - inset),
            p(px - half, py1 - half - inset),
            p(px - half, py0 + half + inset),
        ))
    }
    val mid = H / 2
    horizontal(half, seg('a'))
    horizontal(mid, seg('g'))
    horizontal(H - half, seg('d'))
    // Upper segments end at mid and lower ones start there, while the outer edges sit at half so
    // each segment's thickness stays inside the cell.
    vertical(1f - half, half, mid, seg('b'))
    vertical(1f - half, mid, H - half, seg('c'))
    vertical(half, mid, H - half, seg('e'))
    vertical(half, half, mid, seg('f'))
}
