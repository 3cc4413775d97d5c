package coffee.liz.rookery.bt

import kotlinx.coroutines.flow.Flow

/** BLE scanning and connecting, abstracted over the platform stack. */
interface BleTransport {
    /** Scans for advertisements. */
    fun scan(): Flow<BleAdvertisement>

    /** Connects to the peripheral at [address]. */
    suspend fun connect(address: String): BleConnection
}
