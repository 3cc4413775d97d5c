package coffee.liz.rookery.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

// Modifiers for a layout made of a main pane and a side pane.
interface PaneScope {
    // mark the main pane
    fun Modifier.main(): Modifier

    // mark the side pane as a scrolling one
    fun Modifier.sideScroll(): Modifier

    // mark the side pane with the given width
    fun Modifier.side(width: Dp): Modifier
}
