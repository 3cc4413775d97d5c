package coffee.liz.rookery.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import coffee.liz.rookery.algs.AlgCase
import coffee.liz.rookery.algs.AlgSets

// Draws the 5x5 plan grid of an algorithm case; OLL cases only mark the first colour.
@Composable
fun CasePlan(case: AlgCase, alg: String, size: Dp, modifier: Modifier = Modifier) {
    // Recomputed only when case.id or alg changes; other case fields are not keys.
    val plan = remember(case.id, alg) { AlgSets.plan(case.state(alg)) }
    val orientationOnly = case.set == "oll"
    Canvas(
        modifier
            .size(size)
            .semantics { contentDescription = "${case.set} ${case.name}" },
    ) {
        val thin = 0.34f
        // Width is split as 3 + 2 × thin units, so a 368 px canvas gives unit 100.
        val unit = this.size.width / (3f + 2f * thin)
        val gap = unit * 0.06f
        for (i in 0 until 5) for (j in 0 until 5) {
            val f = plan[i][j]
            // Negative entries leave their cell undrawn.
            if (f < 0) continue
            val w = if (orientationOnly) {
                if (f == 0) PLAN_COLORS[0] else PLAN_OFF
            } else PLAN_COLORS[f]
            // The dark square must come first; the fill, inset by gap (6 px at unit 100), leaves
            // it as a border.
            drawRect(
                color = Color(0xFF14181C),
                topLeft = Offset(casePlanStart(thin, unit, j), casePlanStart(thin, unit, i)),
                size = Size(casePlanSpan(thin, unit, j), casePlanSpan(thin, unit, i)),
            )
            drawRect(
                color = w,
                topLeft = Offset(casePlanStart(thin, unit, j) + gap, casePlanStart(thin, unit, i) + gap),
                size = Size(casePlanSpan(thin, unit, j) - 2f * gap, casePlanSpan(thin, unit, i) - 2f * gap),
            )
        }
    }
}

private val PLAN_COLORS = listOf(
    Color(0xFFFFD500), Color(0xFFFF8A00), Color(0xFF2DB84D),
    Color(0xFFF4F4F4), Color(0xFFE02424), Color(0xFF2266E0),
)

private val PLAN_OFF = Color(0xFF5A5F5C)
