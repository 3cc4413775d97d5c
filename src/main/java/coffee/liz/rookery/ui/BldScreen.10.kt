package coffee.liz.rookery.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coffee.liz.rookery.bld.Cube3
import coffee.liz.rookery.bld.PieceType
import coffee.liz.rookery.model.LetterPair
import coffee.liz.rookery.puzzle.CubeMapping
import coffee.liz.rookery.puzzle.PuzzleState

// One row of the pair table: the pair shown on a cube, then its words once revealed.
@Composable
private fun pairToWordCell(
    pair: String,
    where: Triple<PieceType, Int, Int>?,
    solvedCube: PuzzleState,
    cubeColors: List<Color>,
    cubeMapping: CubeMapping,
    lp: LetterPair?,
    m: AppModel,
    miss: Boolean,
    narrow: Boolean,
    i: Int,
    revealedAfter: MutableState<Long?>,
    table: ColumnScope,
) {
    Column(
        edge(Modifier.fillMaxWidth(), Rk.c, true).padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        BasicText(
            pair,
            style = Rk.t.mono.copy(color = Rk.c.ink, fontSize = 64.sp, fontWeight = FontWeight.Bold),
        )
        if (where != null) {
            // The second and third values of where are the pair's two sticker indices for that
            // piece type; slots keeps their order, so slot 0 gets label "1".
            val slots = listOf(Cube3.slotOf(where.first, where.second), Cube3.slotOf(where.first, where.third))
            // Keyed on pair and where, so the camera is rebuilt only when the row shows a
            // different pair and otherwise survives recomposition.
            val camera = remember(pair, where) {
                val (yaw, pitch) = cornerView(Cube3.bestView(slots))
                Camera(yaw, pitch)
            }
            PuzzleView(
                solvedCube, cubeColors, Modifier.size(180.dp),
                camera,
                label = "$pair on the cube; drag to spin",
                draggable = true,
                stickerLabels = mapOf(cubeMapping.stickerOfSlot(slots[0]) to "1",
                    cubeMapping.stickerOfSlot(slots[1]) to "2"),
                showStickerLabels = true,
                anchor = cubeMapping.stickerOfSlot(slots[0])
                    to cubeMapping.stickerOfSlot(slots[1]),
            )
            // Any piece type other than CORNER is labelled as edges.
            val type = if (where.first == PieceType.CORNER) "corners" else "edges"
            val (b1, b2) = Cube3.stickerName(where.first, where.second) to Cube3.stickerName(where.first, where.third)
            Label("$type: ${b1} → ${b2}", color = Rk.c.inkDim, style = Rk.t.label)
        } else {
            Label (
                "not a possible pair with your buffers",
                color = Rk.c.inkDim, style = Rk.t.label
            )
        }
    }
    // weight is a ColumnScope member, so the table's scope is borrowed to let this column fill the
    // remaining height.
    Column(
        edge(
            with(table) { Modifier
                .fillMaxWidth()
                .weight(1f) },
                Rk.c, true)
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The column stays in place but empty until the row is revealed and has a letter pair.
        if (revealedAfter.value != null && lp != null) {
            val box = Modifier.fillMaxWidth().weight(1f)
            pairImage(m, lp.image)?.let {
                Image(
                    it, lp.primary, box,
                    contentScale = ContentScale.Fit
                )
            } ?: Spacer(Modifier.weight(1f))
            BasicText(
                lp.primary.orEmpty(),
                style = Rk.t.h1.copy(
                    color = if (miss) Rk.c.bad else Rk.c.ink,
                    fontSize = 28.sp, textDecoration = if (miss) TextDecoration.LineThrough else null,
                    textAlign = TextAlign.Center
                )
            )
            // Removes the primary word so it is not listed twice; a null primary removes nothing.
            val others = lp.words - setOfNotNull(lp.primary)
            if (others.isNotEmpty())
                Label(others.sorted().joinToString(", "),
                    color = Rk.c.inkDim, style = Rk.t.label)
            lp.note?.let {
                Label(
                    it, color = Rk.c.inkDim,
                    style = Rk.t.label.copy(fontStyle = FontStyle.Italic)
                )
            }
            // i is zero-based, so the first row shows "1:". Narrow layouts show a tap hint instead
            // of the number.
            val label = if (miss) "missed" else if (narrow) "tap: mark missed" else "${i + 1}: mark missed"
            Label(label, color = if (miss) Rk.c.bad else Rk.c.inkDim, style = Rk.t.label)
        }
    }
}
