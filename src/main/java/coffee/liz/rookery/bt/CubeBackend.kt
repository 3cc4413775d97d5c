package coffee.liz.rookery.bt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/**
 * Adapter for talking to a Bluetooth Low Energy peripheral.
 *
 * Implementations own the BLE transport. They emit [BleAdvertisement]s
 * from a scan and hand back a connected [SmartCube].
 */
interface CubeBackend {
    /** Stream of nearby BLE advertisements. Collect until done. */
    fun scan(): Flow<BleAdvertisement>

    /**
     * Connect to the cube with the given [address] and return its
     * [SmartCube] adaptor.
     */
    suspend fun connect(scope: CoroutineScope, address: String, mac: String): SmartCube
}
