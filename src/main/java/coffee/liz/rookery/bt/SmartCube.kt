/*
 * A connected smart cube with its identity, an event stream, and suspend requests for facelets,
 * battery, hardware, reset and disconnect.
 */
package coffee.liz.rookery.bt

import kotlinx.coroutines.flow.Flow

interface SmartCube {
    val name: String?
    val address: String
    val events: Flow<SmartCubeEvent>

    suspend fun requestFacelets()
    suspend fun requestBattery()
    suspend fun requestHardware()
    suspend fun resetToSolved()
    suspend fun disconnect()
}
