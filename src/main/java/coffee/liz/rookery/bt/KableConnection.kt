/*
 * Adapts a Kable peripheral to BleConnection. Disconnection is derived from the peripheral's state
 * flow, and both service listing and write-type selection read its current discovered-services
 * snapshot, so a write issued before services are known uses acknowledged writes.
 */
package coffee.liz.rookery.bt

import com.juul.kable.Peripheral
import com.juul.kable.State
import com.juul.kable.WriteType
import com.juul.kable.write
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlin.uuid.ExperimentalUuidApi

/** [BleConnection] backed by a Kable [Peripheral]. */
internal class KableConnection(
    private val p: Peripheral,
    override val address: String,
    override val name: String?,
) : BleConnection {

    /**
     * Emits Unit for each Disconnected state the peripheral reports, dropping the state's details.
     */
    @OptIn(ExperimentalUuidApi::class)
    override val disconnected: Flow<Unit> =
        p.state.filterIsInstance<State.Disconnected>().map {}

    @OptIn(ExperimentalUuidApi::class)
    override suspend fun discoverServices(): List<BleService> =
        (p.services.value ?: emptyList()).map { svc ->
            BleService(
                svc.serviceUuid.toString(),
                svc.characteristics.map {
                    BleCharacteristic(it.characteristicUuid.toString())
                },
            )
        }

    override suspend fun read(service: String, characteristic: String): ByteArray =
        p.read(char(service, characteristic))

    @OptIn(ExperimentalUuidApi::class)
    override suspend fun write(service: String, characteristic: String, value: ByteArray) {
        // Matching ignores case, so callers may pass UUIDs in either case; an unmatched pair
        // leaves known null.
        val known = p.services.value
            ?.firstOrNull { it.serviceUuid.toString().equals(service, ignoreCase = true) }
            ?.characteristics
            ?.firstOrNull { it.characteristicUuid.toString().equals(characteristic, ignoreCase = true) }
        // Characteristics known not to support acknowledged writes fall back to write-without-response.
        val type = if (known != null && !known.properties.write) {
            WriteType.WithoutResponse
        } else {
            WriteType.WithResponse
        }
        p.write(char(service, characteristic), value, type)
    }

    override suspend fun subscribe(service: String, characteristic: String): Flow<ByteArray> =
        p.observe(char(service, characteristic))

    override suspend fun disconnect() {
        // Each step is wrapped separately so a failing disconnect still lets close run, and
        // failures from either are discarded.
        runCatching { p.disconnect() }
        runCatching { p.close() }
    }
}
