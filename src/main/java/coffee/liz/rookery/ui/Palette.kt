/*
 * Bundles every color a theme needs into one immutable value, plus a dark flag, with two
 * ready-made instances kept in the companion object. The @Immutable mark tells Compose that an
 * instance never changes after construction, so composables given the same palette can skip
 * recomposition.
 */
package coffee.liz.rookery.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

// ---- Themes --------------------------------------------------------------------------------------
// Two palettes: Night (dark) and Day (light).

@Immutable
data class Palette(
    val bg: Color,
    val ink: Color,
    val inkDim: Color,
    val link: Color,
    val heading: Color,
    val accent: Color,
    val lavender: Color,
    val field: Color,
    val zebra: Color,
    val borderLight: Color,
    val borderDark: Color,
    val select: Color,
    val selectInk: Color,
    val good: Color,
    val bad: Color,
    val gold: Color,
    val dark: Boolean,
) {
    /**
     * Both instances fill every field, so switching themes means swapping one value.
     */
    companion object {
        /**
         * Here select reuses the heading color, selectInk reuses the background color, good
         * matches link and bad matches accent.
         */
        val Night = Palette(
            bg = Color(0xFF000000), ink = Color(0xFFFFFFFF), inkDim = Color(0xFFA3ADA7),
            link = Color(0xFFC4D0C8), heading = Color(0xFF7D978C),
            accent = Color(0xFFFF69B4), lavender = Color(0xFFB19CD9),
            field = Color(0xFF0C0E0D), zebra = Color(0xFF0D1110),
            borderLight = Color(0xFF8C948F), borderDark = Color(0xFF3A403D),
            select = Color(0xFF7D978C), selectInk = Color(0xFF000000),
            good = Color(0xFFC4D0C8), bad = Color(0xFFFF69B4), gold = Color(0xFFFFD75E),
            dark = true,
        )
        /**
         * As in Night, select reuses heading and good matches link, but bad and accent are
         * separate colors here.
         */
        val Day = Palette(
            bg = Color(0xFFFFFDF8), ink = Color(0xFF111111), inkDim = Color(0xFF5A635E),
            link = Color(0xFF2F5D50), heading = Color(0xFF47695C),
            accent = Color(0xFFD6337F), lavender = Color(0xFF6F5BB0),
            field = Color(0xFFFFFFFF), zebra = Color(0xFFF1F3EE),
            borderLight = Color(0xFFD4D7D2), borderDark = Color(0xFF7C837F),
            select = Color(0xFF47695C), selectInk = Color(0xFFFFFFFF),
            good = Color(0xFF2F5D50), bad = Color(0xFFC2185B), gold = Color(0xFF946600),
            dark = false,
        )
    }
}
