package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coffee.liz.rookery.bld.Cube3
import coffee.liz.rookery.bld.LetterScheme
import coffee.liz.rookery.bld.PieceType

/**
 * Blindfolded setup: pick the orientation and the buffers, then
 * optionally customize the lettering by clicking a sticker in the net.
 */
@Composable
private fun BldSetup(m: AppModel) {
    val bld = m.bld
    val s = bld.setup
    // The (piece type, index) of the sticker being re-lettered; null hides the editor.
    val editing = remember { mutableStateOf<Pair<PieceType, Int>?>(null) }

    Heading("blindfolded")

    // Orientation.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Label("orientation: ", color = Rk.c.inkDim)
        val opts = listOf(
            "yellow up, orange front" to "x2 y'",
            "white up, green front" to "",
            "yellow up, green front" to "z2",
            "white up, orange front" to "y'"
        )
        // A stored rotation not in this list shows the first option without changing the setup.
        Tabs(opts, opts.firstOrNull { it.second == s.rotation } ?: opts[0],
            label = { it.first }, onSel = { bld.updateSetup(s.copy(rotation = it.second)) },
            accent = Rk.t.label)
    }

    // Buffers.
    for (type in listOf(PieceType.CORNER, PieceType.EDGE)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label((if (type == PieceType.CORNER) "corner" else "edge") + " buffer: ",
                color = Rk.c.inkDim)
            // candidate buffer positions; the first is the fallback
            val slots = if (type == PieceType.CORNER) listOf(0, 2, 1, 3) else listOf(1, 2, 0, 3)
            // Matches by piece, not by slot index, so a stored buffer naming another sticker of
            // the same piece still selects its tab; if none matches, the first slot is shown.
            val current = slots.firstOrNull {
                Cube3.pieceId(type, it) == Cube3.pieceId(type, s.buffer(type))
            } ?: slots[0]
            Tabs(slots, current, label = { Cube3.pieceName(type, it) }, onSel = {
                bld.updateSetup(if (type == PieceType.CORNER) s.copy(cornerBuffer = it)
                else s.copy(edgeBuffer = it))
            })
        }
    }

    // Lettering: show each sticker's letter; click a sticker to re-letter it.
    Gap()
    Label("lettering (click a sticker to change it)", color = Rk.c.inkDim)
    Gap(6.dp)
    val faceSize = if (LocalNarrow.current) 27.dp else 34.dp
    // Slots for which target returns null get no letter or hint.
    CubeNet(
        colors = s.solvedColors,
        stickerSize = faceSize,
        labelOf = { slot ->
            val target = target(slot) ?: return@CubeNet null
            s.scheme.letter(target.first, target.second).toString()
        },
        highlight = editing.value?.let { pos -> Cube3.slotOf(pos.first, pos.second) },
        hint = { slot ->
            val target = target(slot) ?: return@CubeNet null
            Cube3.stickerName(target.first, target.second) + " " +
                s.scheme.letter(target.first, target.second)
        },
        onSticker = { slot -> editing.value = target(slot) }
    )

    val pos = editing.value
    if (pos != null) {
        // Keyed on pos, so picking another sticker starts with an empty field.
        val v = remember(pos) { mutableStateOf("") }
        val fr = remember { FocusRequester() }
        // Focus is requested once per picked sticker; a failure is swallowed so the screen still
        // renders.
        LaunchedEffect(pos) { runCatching { fr.requestFocus() } }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label("${Cube3.stickerName(pos.first, pos.second)}: ")
            RetroField(v.value, onChange = { nv -> onLetterChange(bld, s, pos.first, pos.second, v, editing, nv) },
                modifier = Modifier.width(48.dp).focusRequester(fr),
                placeholder = "?", style = Rk.t.mono.copy(fontSize = 18.sp))
        }
    }

    // Replaces only the scheme; orientation and buffers stay as set.
    RetroButton("reset to Speffz", onClick = { bld.updateSetup(s.copy(scheme = LetterScheme())) })
}
