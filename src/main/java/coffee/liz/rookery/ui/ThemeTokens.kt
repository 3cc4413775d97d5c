package coffee.liz.rookery.ui

import androidx.compose.runtime.Composable

/**
 * Shorthand access to the current palette and type, read from composition locals.
 */
object Rk {
    /**
     * Getters are composable, so each read returns the value provided nearest the caller.
     */
    val c: Palette @Composable get() = LocalPalette.current
    val t: Type @Composable get() = LocalType.current
}
