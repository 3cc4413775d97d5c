package coffee.liz.rookery.bt

import kotlinx.coroutines.flow.Flow

/** An established connection to one peripheral. */
interface BleConnection {

    val address: String
    val name: String?

    suspend fun discoverServices(): List<BleService>

    /**
     * Addressed by service plus characteristic, since one characteristic UUID may appear under
     * several services.
     */
    suspend fun read(service: String, characteristic: String): ByteArray

    /**
     * Uses the same service-plus-characteristic addressing as read.
     */
    suspend fun write(service: String, characteristic: String, value: ByteArray)

    /** Subscribes to notifications/indications, returning a flow of notification payloads. */
    suspend fun subscribe(service: String, characteristic: String): Flow<ByteArray>

    /** Emits a value when the link drops. */
    val disconnected: Flow<Unit>

    suspend fun disconnect()
}
