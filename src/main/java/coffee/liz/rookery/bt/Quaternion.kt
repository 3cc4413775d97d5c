package coffee.liz.rookery.bt

/**
 * Cube orientation from a gyro packet; each component is in [-1, 1].
 */
data class Quaternion(val x: Double, val y: Double, val z: Double, val w: Double)
