package coffee.liz.rookery.bt

/**
 * Rotation speed about each axis from a gyro packet, as signed steps from -7 to 7.
 */
data class AngularVelocity(val x: Int, val y: Int, val z: Int)
