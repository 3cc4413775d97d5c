/*
 * Provides Palette.Night or Palette.Day to composed content; reads outside any provider fall back
 * to Palette.Night and a fresh Type().
 */
package coffee.liz.rookery.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

val LocalPalette = staticCompositionLocalOf { Palette.Night }
val LocalType = staticCompositionLocalOf { Type() }

@Composable
fun RookeryTheme(dark: Boolean, content: @Composable () -> Unit) {
    // Only the palette is provided here, so LocalType stays at its default.
    CompositionLocalProvider(
        LocalPalette provides if (dark) Palette.Night else Palette.Day,
        content = content,
    )
}
