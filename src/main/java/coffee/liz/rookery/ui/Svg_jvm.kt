package coffee.liz.rookery.ui

import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.Density
import org.jetbrains.compose.resources.decodeToSvgPainter

/** Decode an SVG string into a painter via Compose Multiplatform's own decoder. */
fun svgPainter(svg: String, density: Density): Painter? =
    runCatching { svg.encodeToByteArray().decodeToSvgPainter(density) }.getOrNull()
