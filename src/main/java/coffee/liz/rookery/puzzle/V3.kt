/*
 * Immutable 3D vector with component-wise arithmetic, dot and cross products, length, normalising
 * and rotation about a unit axis.
 */
package coffee.liz.rookery.puzzle

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** A point or direction in space. */
data class V3(val x: Double, val y: Double, val z: Double) {
  operator fun plus(o: V3) = V3(x + o.x, y + o.y, z + o.z)
  operator fun minus(o: V3) = V3(x - o.x, y - o.y, z - o.z)
  operator fun times(k: Double) = V3(x * k, y * k, z * k)
  infix fun dot(o: V3) = x * o.x + y * o.y + z * o.z
  infix fun cross(o: V3) = V3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x)
  val length get() = sqrt(this dot this)
  /**
   * On ZERO the length is 0, so every component comes out NaN.
   */
  fun unit() = this * (1.0 / length)

  /** Rodrigues' rotation about a unit axis [k]. */
  fun rotate(k: V3, angle: Double): V3 {
    val c = cos(angle)
    val s = sin(angle)
    // Assumes k has length 1. Example: rotating (1,0,0) about (0,0,1) by π/2 gives c=0, s=1,
    // k×v=(0,1,0), k·v=0, so the result is (0,1,0).
    return times(c) + (k cross this).times(s) + k.times(k.dot(this) * (1 - c))
  }

  companion object {
    val ZERO = V3(0.0, 0.0, 0.0)
  }
}
