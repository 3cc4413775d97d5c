/*
 * Picks one of two layouts from LocalNarrow: a vertically scrolling Column when narrow, a
 * side-by-side Row otherwise. It then passes content a PaneScope whose modifiers (main, side,
 * sideScroll) size each child to suit the chosen layout.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Adaptive pane layout. The side panel is a fixed width on a wide window and drops
 *  below the main pane when the window is narrow. */
val LocalNarrow = staticCompositionLocalOf { false }

@Composable
fun Panes(modifier: Modifier = Modifier, content: @Composable PaneScope.() -> Unit) {
    val narrow = LocalNarrow.current
    if (narrow) {
        Column(
            modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            content(object : PaneScope {
                // The column scrolls, so its height is unbounded; main gets a fixed 300dp height
                // rather than filling.
                override fun Modifier.main(): Modifier = fillMaxWidth().height(300.dp)
                // The requested width is ignored here; the side pane spans the column.
                override fun Modifier.side(width: Dp): Modifier = fillMaxWidth()
                // Returned unchanged because the whole column already scrolls vertically.
                override fun Modifier.sideScroll(): Modifier = this
            })
        }
    } else {
        Row(
            modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            // One remembered scroll state is shared by every sideScroll use within this Row.
            val scroll = rememberScrollState()
            content(object : PaneScope {
                // weight exists only in RowScope, hence the run on this@Row. For example, in a
                // 1000dp row with a 300dp side pane and one 14dp gap, main gets 686dp.
                override fun Modifier.main(): Modifier = this@Row.run { weight(1f) }.fillMaxHeight()
                override fun Modifier.side(width: Dp): Modifier = width(width).fillMaxHeight()
                override fun Modifier.sideScroll(): Modifier = verticalScroll(scroll)
            })
        }
    }
}
