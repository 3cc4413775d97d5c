package coffee.liz.rookery.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import coffee.liz.rookery.bld.BldSetup
import coffee.liz.rookery.bld.Cube3
import coffee.liz.rookery.bld.PieceType
import kotlin.random.Random

// A focusable box that grabs focus whenever `key` changes and forwards key-down presses to `onKey`.
@Composable
private fun KeyBox(
    key: Any,
    onKey: (Key) -> Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val focus = remember { FocusRequester() }
    // requestFocus throws if the requester is not yet attached; that failure is ignored rather
    // than crashing the screen.
    LaunchedEffect(key) { runCatching { focus.requestFocus() } }
    // focusRequester comes before focusable so the request lands on this node. Key-up events
    // return false and pass on.
    Box(
        modifier
            .focusRequester(focus)
            .focusable()
            .onPreviewKeyEvent { ev ->
                if (ev.type == KeyEventType.KeyDown) onKey(ev.key) else false
            },
    ) {
        content()
    }
}

/** Pick a piece type, in random order, where both letters of the pair map to pieces that are distinct
 * from the buffer and from each other; null if no piece type fits. */
private fun pairOnCube(setup: BldSetup, pair: String, random: Random): Triple<PieceType, Int, Int>? {
    // Shuffling makes the chosen type random while trying each type once.
    for (type in PieceType.entries.shuffled(random)) {
        val p0 = setup.scheme.position(type, pair[0]) ?: continue
        val p1 = setup.scheme.position(type, pair[1]) ?: continue
        val buf = Cube3.pieceId(type, setup.buffer(type))
        // Compared by piece id, since different positions can belong to the same piece.
        if (Cube3.pieceId(type, p0) == buf || Cube3.pieceId(type, p1) == buf) continue
        if (Cube3.pieceId(type, p0) == Cube3.pieceId(type, p1)) continue
        return Triple(type, p0, p1)
    }
    return null
}
