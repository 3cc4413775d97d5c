/*
 * Models events from a smart cube as one sealed type: moves, facelet snapshots, battery level,
 * hardware details, gyro orientation and disconnection, so a `when` over them can be exhaustive.
 */
package coffee.liz.rookery.bt

sealed interface SmartCubeEvent {
    /**
     * Only the cube timestamp may be null, so every move keeps a host time even when the cube
     * reports none.
     */
    data class Move(
        val move: String,
        val cubeTimestampMs: Long?,
        val hostTimestampMs: Long,
        val serial: Int = -1,
        val recovered: Boolean = false,
        val afterGap: Boolean = false
    ) : SmartCubeEvent

    data class Facelets(val facelets: String, val serial: Int = -1, val state: CubeState? = null) : SmartCubeEvent
    data class Battery(val percent: Int) : SmartCubeEvent
    data class Hardware(
        val name: String?,
        val hardwareVersion: String?,
        val softwareVersion: String?,
        val productDate: String? = null,
        val gyroSupported: Boolean = false
    ) : SmartCubeEvent

    data class Gyro(val quaternion: Quaternion, val velocity: AngularVelocity? = null) : SmartCubeEvent
    data object Disconnected : SmartCubeEvent
}
