/*
 * Draws penguin sprites from one shared sheet of 32-pixel cells and builds three animated Compose
 * scenes with them. Each scene loads the sheet through penguinSheet and paints a cell through
 * drawPenguin, which maps a (column, row) cell to a source rectangle. Penguin steps a frame
 * counter from a coroutine. PenguinFriend hands its animation and frame state to penguinFriendLoop
 * and places the sprite near the bottom-left, with an optional caption. PbParty runs a frame clock
 * for about 4.5 seconds, moves falling squares and penguins from the elapsed time, then calls
 * onDone.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coffee.liz.rookery.ui.res.Res
import coffee.liz.rookery.ui.res.penguin_sheet
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import kotlin.random.Random
import org.jetbrains.compose.resources.imageResource

// -- the sprite ------------------------------------------------------------

@Composable
fun penguinSheet(): ImageBitmap = imageResource(Res.drawable.penguin_sheet)

/**
 * Edge length, in source pixels, of one sheet cell; drawPenguin's source rectangle and the icon's
 * intrinsic size both rely on it.
 */
private const val SPRITE = 32

// -- shared drawing --------------------------------------------------------

// One cell of the shared sheet at `at` (top-left), `sizePx` square.
// filterQuality None keeps pixels crisp at any scale.
fun DrawScope.drawPenguin(
    sheet: ImageBitmap,
    cell: Pair<Int, Int>,
    at: Offset,
    sizePx: Float,
    alpha: Float = 1f,
    colorFilter: ColorFilter? = null,
) {
    // The source rectangle is the cell times SPRITE, so cell (2, 1) reads pixels 64 to 95 across
    // and 32 to 63 down; the destination is rounded to whole pixels and stretched to sizePx.
    drawImage(
        image = sheet,
        srcOffset = IntOffset(cell.first * SPRITE, cell.second * SPRITE),
        srcSize = IntSize(SPRITE, SPRITE),
        dstOffset = IntOffset(at.x.roundToInt(), at.y.roundToInt()),
        dstSize = IntSize(sizePx.roundToInt(), sizePx.roundToInt()),
        alpha = alpha,
        colorFilter = colorFilter,
        filterQuality = FilterQuality.None,
    )
}

@Composable
fun rememberPenguinIcon(): Painter {
    val sheet = penguinSheet()
    // Keyed on the bitmap, so a new sheet yields a new Painter; otherwise the same instance is
    // reused across recompositions.
    return remember(sheet) {
        object : Painter() {
            /**
             * Reports the 32 by 32 cell as its intrinsic size, while onDraw scales the first ALERT
             * frame to the shorter side of the area it gets, so the icon stays square.
             */
            override val intrinsicSize: Size = Size(SPRITE.toFloat(), SPRITE.toFloat())
            override fun DrawScope.onDraw() {
                drawPenguin(
                    sheet,
                    PenguinAnim.ALERT.frames.first(),
                    Offset.Zero,
                    size.minDimension,
                )
            }
        }
    }
}

// -- animated penguin ------------------------------------------------------

@Composable
fun Penguin(
    anim: PenguinAnim,
    size: Dp = 64.dp,
    reducedMotion: Boolean = false,
    modifier: Modifier = Modifier,
    frameMs: Long = 220,
) {
    val sheet = penguinSheet()
    // Keyed on anim, so switching animation restarts from frame 0 instead of carrying over the old
    // count.
    var frame by remember(anim) { mutableIntStateOf(0) }
    // Restarts when anim or reducedMotion changes; frameMs is not a key, so a new pace applies
    // only after such a restart. With reduced motion or a single-frame animation the loop never
    // starts and frame stays 0.
    LaunchedEffect(anim, reducedMotion) {
        if (reducedMotion || anim.frames.size == 1) return@LaunchedEffect
        while (true) {
            delay(frameMs)
            frame++
        }
    }
    // The description reads, for example, "penguin, alert" for ALERT.
    Canvas(
        modifier
            .size(size)
            .semantics { contentDescription = "penguin, ${anim.name.lowercase()}" },
    ) {
        drawPenguin(sheet, anim.frames[frame % anim.frames.size], Offset.Zero, this@Canvas.size.width)
    }
}

// -- mood-reactive penguin friend ------------------------------------------

@Composable
fun PenguinFriend(
    mood: Mood,
    says: String?,
    reducedMotion: Boolean,
    size: Dp = 64.dp,
) {
    val sheet = penguinSheet()
    val density = LocalDensity.current
    // Sprite edge in pixels; at density 2 the default 64.dp gives 128.
    val full = density.run { size.toPx() }
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            // Decorative: hidden from accessibility services.
            .clearAndSetSemantics { },
    ) {
        val maxHeightPx = constraints.maxHeight.toFloat()
        // Sprite centre: with full at 128 it sits 115.2 px from the left and 79.36 px above the
        // bottom, so the sprite's lower edge ends 15.36 px above the bottom.
        val pos = Offset(full * 0.9f, maxHeightPx - full * 0.62f)
        // Held without keys, so anim and frame survive mood changes; penguinFriendLoop receives
        // the holders themselves and writes into them.
        val animState = remember { mutableStateOf(PenguinAnim.IDLE) }
        val anim by animState
        val frameState = remember { mutableIntStateOf(0) }
        val frame by frameState
        // Advances the sprite frame at the mood's pace.
        // The loop only counts up; the draw call wraps
        // again by the animation's own frame count.
        LaunchedEffect(mood, reducedMotion) {
            penguinFriendLoop(mood, reducedMotion, frameState, animState)
        }
        Canvas(Modifier.fillMaxSize()) {
            // Reduced motion pins frame 0 here, whatever the loop has written.
            drawPenguin(
                sheet,
                anim.frames[if (reducedMotion) 0 else frame % anim.frames.size],
                Offset(pos.x - full / 2, pos.y - full / 2),
                full,
            )
        }
        if (says != null) {
            val p = Rk.c
            BasicText(
                says,
                Modifier
                    .offset {
                        // The caption is placed up and to the right of the sprite centre, 0.35 and
                        // 0.95 sprite edges away. The y is clamped at 0 so a short box cannot push
                        // the text above the top. This runs in the offset lambda, so it is applied
                        // during layout.
                        IntOffset(
                            (pos.x + full * 0.35f).roundToInt(),
                            (pos.y - full * 0.95f).roundToInt().coerceAtLeast(0),
                        )
                    }
                    .background(p.bg)
                    .edge(p, false)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                Rk.t.body.copy(color = p.ink, fontStyle = FontStyle.Italic),
            )
        }
    }
}

// -- pb reward animation ---------------------------------------------------

@Composable
fun PbParty(title: String, detail: String, reducedMotion: Boolean, onDone: () -> Unit) {
    val sheet = penguinSheet()
    val p = Rk.c
    val density = LocalDensity.current
    // One dp in pixels; bit sizes are given in dp and scaled by this.
    val unit = density.run { 1.dp.toPx() }
    // Colours that the confetti squares pick from at random.
    val palette = listOf(p.accent, p.lavender, p.link, p.gold, p.ink)

    // Start position and velocity are fractions of the canvas, so the motion scales with it; size
    // is in dp.
    class Bit(
        val x: Float, val y: Float, val vx: Float, val vy: Float,
        val penguin: Boolean, val color: Color, val anim: PenguinAnim,
        val size: Float,
    )

    // Created once, so the bits keep their geometry across recompositions.
    val bits = remember {
        // 80 bits, with every fourth one a penguin: 20 penguins at 64 dp and 60 squares of 5 to 10
        // dp. x starts in [0, 1) and y in (-0.8, 0.1], so most bits begin above the top edge.
        List(80) { i ->
            val penguin = i % 4 == 0
            // Speeds are per millisecond: over 4500 ms, vy moves a bit down by 1.26 to 3.06 canvas
            // heights, and vx moves it at most about 0.11 widths sideways.
            Bit(
                x = Random.nextFloat(),
                y = 0.1f - Random.nextFloat() * 0.9f,
                vx = (Random.nextFloat() - 0.5f) * 0.00005f,
                vy = 0.00028f + Random.nextFloat() * 0.0004f,
                penguin = penguin,
                color = palette.random(Random),
                anim = listOf(PenguinAnim.S, PenguinAnim.ALERT,
                    PenguinAnim.SE, PenguinAnim.SW).random(Random),
                size = if (penguin) 64f else 5f + Random.nextInt(6),
            )
        }
    }
    var ms by remember { mutableLongStateOf(0L) }
    // The first frame's time becomes the origin, so ms counts from the first frame rather than
    // from composition. Writing ms each frame recomposes and redraws with new positions. Once ms
    // passes 4500 the loop exits and onDone runs once, but not if leaving composition cancels the
    // effect first.
    LaunchedEffect(Unit) {
        val start = withFrameMillis { it }
        while (true) {
            ms = withFrameMillis { it } - start
            if (ms > 4_500) break
        }
        onDone()
    }
    // The title flips every 350 ms: at ms 700 the quotient 2 is even, giving the accent colour; at
    // ms 400 the quotient 1 is odd, giving the card background colour. Reduced motion keeps it on
    // accent.
    val blink = reducedMotion || (ms / 350) % 2 == 0L
    Box(
        Modifier.fillMaxSize().semantics { contentDescription = "$title $detail" },
    ) {
        // Reduced motion: no falling bits, just the summary.
        if (!reducedMotion) {
        Canvas(Modifier.fillMaxSize()) {
            for (b in bits) {
                // Position is the start plus velocity times elapsed ms, scaled to canvas pixels;
                // bits are never removed.
                val x = (b.x + b.vx * ms) * size.width
                val y = (b.y + b.vy * ms) * size.height
                if (b.penguin) {
                    // Penguin frames change every 200 ms: at ms 1000 a 4-frame animation shows
                    // frame 5 % 4 = 1.
                    val frame = ((ms / 200) % b.anim.frames.size).toInt()
                    drawPenguin(sheet, b.anim.frames[frame], Offset(x, y), b.size * unit)
                } else {
                    // Squares take their top-left corner at (x, y) and their size in dp, converted
                    // to pixels through unit.
                    drawRect(b.color, Offset(x, y), Size(b.size * unit, b.size * unit))
                }
            }
        }
        }
        // Centered summary card.
        Box(
            Modifier.align(Alignment.Center)
                .background(p.bg),
        ) {
            Table {
                Column(
                    Modifier.edge(p, true)
                        .padding(horizontal = 36.dp, vertical = 18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    BasicText(title,
                        style = Rk.t.h1.copy(
                            color = if (blink) p.accent else p.bg,
                            fontSize = 40.sp,
                        ),
                    )
                    BasicText(detail,
                        Modifier.padding(top = 8.dp),
                        style = Rk.t.mono.copy(color = p.ink, fontSize = 24.sp),
                    )
                }
            }
        }
    }
}
