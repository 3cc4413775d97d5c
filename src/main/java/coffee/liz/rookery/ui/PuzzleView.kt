/*
 * Renders a 3D puzzle onto a Compose Canvas using a perspective camera, depth sorting and Lambert
 * shading, and can also handle sticker taps and drag-to-rotate. On each frame, stickers in the
 * animating turn's layers are rotated, every sticker is moved into view space, back faces are
 * culled, and the rest are sorted farthest first and painted as a dark tile with an inset coloured
 * sticker. The drawing pass refills the shared hits list with front tiles, and the tap handler
 * reads that list. The highlight ring, arrow and mark labels are painted last, on top.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coffee.liz.rookery.puzzle.Polygon
import coffee.liz.rookery.puzzle.PuzzleState
import coffee.liz.rookery.puzzle.V3
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min

/** Camera yaw and pitch that look at the given corner (signs of x, y, z). */
fun cornerView(corner: Triple<Int, Int, Int>): Pair<Float, Float> {
    // Each sign picks a fixed angle; for example, corner (1, 1, 1) gives yaw -40 and pitch 30, and
    // (-1, -1, -1) gives yaw 140 and pitch -30.
    val yaw = if (corner.third > 0) {
        if (corner.first > 0) -40f else 40f
    } else {
        if (corner.first > 0) -140f else 140f
    }
    return yaw to (if (corner.second > 0) 30f else -30f)
}

@Composable
fun PuzzleView(
    state: PuzzleState,
    faceColors: List<Color>,
    modifier: Modifier = Modifier,
    camera: Camera = remember { Camera() },
    anim: TurnAnim? = null,
    description: String = "3D puzzle view",
    highlight: Int? = null,
    highlightColor: Color = Color(0xFFFF69B4),
    onStickerTap: ((Int) -> Unit)? = null,
    draggable: Boolean = false,
    marks: Map<Int, String> = emptyMap(),
    ghost: Boolean = false,
    arrow: Pair<Int, Int>? = null,
) {
    val textMeasurer = rememberTextMeasurer()
    val puzzle = state.puzzle
    val outline = Color(0xFF14181C)
    // Screen polygons of the front stickers, filled during drawing and used for tap hit testing.
    val hits = remember { mutableListOf<Pair<Int, List<Offset>>>() }
    // Keying pointerInput on the callback restarts detection when it changes. Because hits is in
    // paint order, lastOrNull returns the nearest sticker under the finger.
    val tapModifier = if (onStickerTap == null) Modifier else Modifier.pointerInput(onStickerTap) {
        detectTapGestures { off ->
            hits.lastOrNull { inside(off, it.second) }?.let { onStickerTap(it.first) }
        }
    }
    // One unit of yaw or pitch is applied per 2 dp dragged, and pitch is clamped to ±80 so the
    // view cannot flip over a pole.
    val dragModifier = if (!draggable) Modifier else Modifier.pointerInput(camera) {
        detectDragGestures { change, drag ->
            change.consume()
            camera.yaw += drag.x / 2.dp.toPx()
            camera.pitch = (camera.pitch + drag.y / 2.dp.toPx()).coerceIn(-80f, 80f)
        }
    }
    Canvas(
        modifier
            .then(tapModifier)
            .then(dragModifier)
            .semantics { contentDescription = description },
    ) {
        // The radius is the farthest vertex from the origin. The eye sits 4.5 radii away, and
        // scale fits the radius into 80% of half the shorter side; for example, a 400×300 canvas
        // with radius 1.5 gives 80 px per unit.
        val radius = puzzle.stickers.maxOf { s -> s.points.maxOf { it.length } }
        val dist = radius * 4.5
        val scale = min(size.width, size.height) / 2f / radius.toFloat() * 0.8f
        val cx = size.width / 2
        val cy = size.height / 2
        val light = V3(-0.4, 0.75, 0.55).unit()

        fun view(p: V3): V3 = camera.view(p)

        // Perspective projection with the eye at distance dist on the z axis.
        fun project(p: V3): Offset {
            // Points nearer the eye are enlarged; with dist 4.5, z = 1 gives k = 4.5 / 3.5 ≈ 1.29.
            // The y value is negated because screen y grows downward.
            val k = (dist / (dist - p.z)).toFloat()
            return Offset(cx + p.x.toFloat() * scale * k, cy - p.y.toFloat() * scale * k)
        }

        fun centre(i: Int): Offset = project(view(puzzle.stickers[i].centroid))

        // Turn in progress: the turn, its axis and the current rotation angle.
        val turning = anim?.let { a ->
            val axis = puzzle.axes[a.turn.axis]
            // The angle is a fraction of one full step of the axis; for order 4, amount 1 and
            // progress 0.5 it is -π/4.
            Triple(a.turn, axis.normal, -2 * PI * a.turn.amount / axis.order * a.progress)
        }

        class Drawn(
            val index: Int,
            val tile: Polygon,
            val color: Color,
            val depth: Double,
            val shade: Float,
            val front: Boolean,
        )

        val drawn = ArrayList<Drawn>(puzzle.stickers.size)
        for ((i, s) in puzzle.stickers.withIndex()) {
            var poly = s
            /**
             * Only stickers whose slab along the turn axis is one of the turn's layers are
             * rotated.
             */
            if (turning != null && turning.first.layers.contains(puzzle.slabOf(turning.first.axis, i))) {
                poly = poly.map { it.rotate(turning.second, turning.third) }
            }
            val v = poly.map(::view)
            val n = v.normal
            /**
             * A sticker faces the viewer when its normal points toward the eye at (0, 0, dist), so
             * this depends on the polygon's vertex winding.
             */
            val front = n.dot(V3(0.0, 0.0, dist) - v.centroid) > 0.0
            /**
             * Back-facing stickers are skipped unless ghost is on and the sticker carries a mark,
             * which lets marked hidden stickers show through.
             */
            if (!front && (!ghost || !marks.containsKey(i))) continue
            val lambert = max(0.0, n.dot(light)).toFloat()
            /**
             * Front stickers range from 0.62 to 1.0 brightness by Lambert term, while kept back
             * stickers use a flat 0.8. The colour index wraps modulo the palette size.
             */
            drawn.add(
                Drawn(
                    i,
                    v,
                    faceColors[state.colors[i] % faceColors.size],
                    v.centroid.z,
                    if (front) 0.62f + 0.38f * lambert else 0.8f,
                    front,
                ),
            )
        }
        // Painter's algorithm: farthest stickers first.
        drawn.sortBy { it.depth }

        // Cleared each frame so taps never match stale geometry. Only front stickers are added,
        // and the full tile, not the inset sticker, is the hit area.
        hits.clear()
        for (d in drawn) {
            val tile = d.tile.points.map { project(it) }
            // A faint sticker is a ghost-mode sticker without a mark; it is drawn translucent and
            // without the light rim.
            val faint = ghost && !marks.containsKey(d.index)
            fill(tile, outline.copy(alpha = if (faint) 0.55f else 1f))
            // Insetting to 0.86 leaves the dark tile visible as a border around the coloured
            // sticker.
            val sticker = d.tile.inset(0.86).points.map { project(it) }
            fill(sticker, d.color.shaded(d.shade).copy(alpha = if (faint) 0.45f else 1f))
            if (!faint) {
                drawPath(path(sticker), Color.White.copy(alpha = 0.1f * d.shade), style = Stroke(1.dp.toPx()))
            }
            if (d.front) {
                hits.add(d.index to tile)
            }
        }

        if (highlight != null) {
            // The ring appears only if the highlighted sticker survived culling.
            drawn.firstOrNull { it.index == highlight }?.let { d ->
                val ring = d.tile.inset(0.97).points.map { project(it) }
                drawPath(path(ring), Color.Black, style = Stroke(5.dp.toPx()))
                drawPath(path(ring), highlightColor, style = Stroke(3.dp.toPx()))
            }
        }

        if (arrow != null) {
            val from = centre(arrow.first)
            val to = centre(arrow.second)
            val d = to - from
            val len = d.getDistance()
            // Endpoints under 1 px apart are skipped, which avoids dividing by a near-zero length.
            if (len > 1f) {
                val u = d / len
                val normal = Offset(-u.y, u.x)
                val head = 11.dp.toPx()
                // The tip stops 6 dp short of the target centre. The head base sits one head
                // length behind the tip, and the head is spread half a head length either side
                // along the perpendicular.
                val tip = to - u * 6.dp.toPx()
                val base = tip - u * head
                val shaft = Path().apply {
                    moveTo(from.x, from.y)
                    lineTo(base.x, base.y)
                }
                val arrowHead = Path().apply {
                    moveTo(tip.x, tip.y)
                    lineTo(base.x + normal.x * head * 0.5f, base.y + normal.y * head * 0.5f)
                    lineTo(base.x - normal.x * head * 0.5f, base.y - normal.y * head * 0.5f)
                    close()
                }
                // A wider black stroke is drawn under a narrower highlight stroke, which gives
                // both the shaft and the head an outline.
                drawPath(shaft, Color.Black, style = Stroke(6.dp.toPx()))
                drawPath(arrowHead, Color.Black, style = Stroke(3.dp.toPx()))
                drawPath(shaft, highlightColor, style = Stroke(3.dp.toPx()))
                drawPath(arrowHead, highlightColor)
                drawCircle(Color.Black, 5.dp.toPx(), from)
                drawCircle(highlightColor, 3.5.dp.toPx(), from)
            }
        }

        // Labels sit on each sticker's projected centroid even when it is culled. The backing
        // disc's radius is 0.55 times the label's larger dimension.
        for ((i, label) in marks) {
            val at = centre(i)
            val layout = textMeasurer.measure(
                label,
                TextStyle(
                    color = Color.Black,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                ),
            )
            val r = max(layout.size.width, layout.size.height) * 0.55f
            drawCircle(Color.Black, r + 1.5.dp.toPx(), at)
            drawCircle(Color.White, r, at)
            drawText(
                layout,
                topLeft = Offset(at.x - layout.size.width / 2f, at.y - layout.size.height / 2f),
            )
        }
    }
}

// Even-odd ray casting test for a point inside a polygon.
private fun inside(point: Offset, poly: List<Offset>): Boolean {
    // Toggles hit each time an edge crosses a horizontal ray cast rightward from the point. The y
    // test guarantees a.y ≠ b.y, so the division cannot be by zero.
    var hit = false
    var j = poly.size - 1
    for (i in poly.indices) {
        val a = poly[i]; val b = poly[j]
        if ((a.y > point.y) != (b.y > point.y) &&
            point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) hit = !hit
        j = i
    }
    return hit
}

/**
 * Expects at least one point, since pts[0] is read unconditionally.
 */
private fun path(pts: List<Offset>): Path = Path().apply {
    moveTo(pts[0].x, pts[0].y)
    for (k in 1 until pts.size) {
        lineTo(pts[k].x, pts[k].y)
    }
    close()
}

private fun DrawScope.fill(pts: List<Offset>, c: Color) {
    drawPath(path(pts), c)
}

/**
 * Scales only RGB by k and keeps alpha, so 0.5 halves brightness without changing opacity.
 */
private fun Color.shaded(k: Float): Color = Color(red * k, green * k, blue * k, alpha)

/**
 * ORs in a full alpha byte; for example, rgb(0x00FF00) becomes opaque green 0xFF00FF00.
 */
fun rgb(hex: Long): Color = Color(0xFF000000 or hex)
