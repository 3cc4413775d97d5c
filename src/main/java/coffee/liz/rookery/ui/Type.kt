package coffee.liz.rookery.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The text styles the screens read through Rk.t. No font ships, so these use the platform's
 * families; mono is fixed-width, which Checkbox and Cell rely on.
 */
@Immutable
data class Type(
    val h1: TextStyle = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.Bold, fontSize = 26.sp),
    val heading: TextStyle = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.Bold, fontSize = 16.sp),
    val body: TextStyle = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 14.sp),
    val label: TextStyle = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 12.sp),
    val mono: TextStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp),
)
