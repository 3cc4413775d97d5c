package coffee.liz.rookery.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import coffee.liz.rookery.puzzle.V3
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * An orbit camera: a yaw/pitch held as Compose state, so any composable that reads it
 * re-runs whenever the view moves.
 */
class Camera(private val homeYaw: Float = -32f, private val homePitch: Float = 28f) {
    var yaw by mutableFloatStateOf(homeYaw)
    var pitch by mutableFloatStateOf(homePitch)

    /** Look straight at [yaw]/[pitch] (no animation). */
    fun look(yaw: Float, pitch: Float) { this.yaw = yaw; this.pitch = pitch }

    /** Return to the home angle. */
    fun reset() = look(homeYaw, homePitch)

    /**
     * Slew to [toYaw]/[toPitch] over ~[ms]. Yaw takes the short way round (the yaw delta is
     * wrapped into ±180°).
     */
    suspend fun animateTo(toYaw: Float, toPitch: Float, ms: Int = 260) {
        val y0 = yaw; val p0 = pitch
        // Kotlin's % keeps the dividend's sign, so dy lies in (-360, 360) here and the next line
        // folds it into ±180. For example, going from 170 to -170 gives -340, which becomes +20.
        var dy = (toYaw - y0) % 360f
        if (dy > 180f) dy -= 360f else if (dy < -180f) dy += 360f
        // A zero duration or no movement snaps at once, which avoids dividing by zero below. Yaw
        // ends at y0 + dy, which can differ from toYaw by a multiple of 360.
        if (ms <= 0 || (dy == 0f && toPitch == p0)) { look(y0 + dy, toPitch); return }
        val t0 = withFrameMillis { it }
        while (true) {
            // Clamping makes the last frame land exactly on the target.
            val t = ((withFrameMillis { it } - t0).toFloat() / ms).coerceIn(0f, 1f)
            val e = t * t * (3f - 2f * t)                 // smoothstep ease-in-out
            yaw = y0 + dy * e
            pitch = p0 + (toPitch - p0) * e
            if (t >= 1f) break
        }
    }

    /** Rotate a point by the current yaw, then pitch. */
    fun view(p: V3): V3 {
        // Yaw turns about the y axis, then pitch about the x axis.
        val ry = yaw * PI / 180; val rp = pitch * PI / 180
        val x1 = p.x * cos(ry) + p.z * sin(ry)
        val z1 = -p.x * sin(ry) + p.z * cos(ry)
        val y1 = p.y * cos(rp) - z1 * sin(rp)
        val z2 = p.y * sin(rp) + z1 * cos(rp)
        return V3(x1, y1, z2)
    }
}
