/*
 * Adapts Kable scanning and connecting to BleTransport: scan() maps each platform advertisement to
 * a BleAdvertisement and caches the raw one under its identifier string, so connect() can build a
 * Peripheral without scanning again. Both paths touch the cache only under its lock.
 */
package coffee.liz.rookery.bt

import coffee.liz.rookery.locked
import com.juul.kable.Peripheral
import com.juul.kable.PlatformAdvertisement
import com.juul.kable.Scanner
import com.juul.kable.characteristicOf
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlin.uuid.Uuid

class KableTransport : BleTransport {
    private val seen = HashMap<String, PlatformAdvertisement>()

    override fun scan(): Flow<BleAdvertisement> = Scanner().advertisements.map { a ->
        val id = a.identifier.toString()
        synchronized(seen) { seen[id] = a }
        BleAdvertisement(
            address = id,
            name = a.name ?: a.peripheralName,
            rssi = a.rssi,
            manufacturerData = a.manufacturerData?.let { mapOf(it.code to it.data) } ?: emptyMap(),
            serviceUuids = a.uuids.map { it.toString() },
        )
    }

    override suspend fun connect(address: String): BleConnection {
        val ad = synchronized(seen) { seen[address] }
            ?: withTimeoutOrNull(12_000) {
                Scanner().advertisements.first { it.identifier.toString() == address }
            }
            ?: error("can't hear that cube. turn it to wake it, then try again")
        val p = Peripheral(ad)
        // If connecting fails, the peripheral is closed and any close error is ignored, so the
        // original exception is the one rethrown.
        try {
            p.connect()
        } catch (e: Exception) {
            try { p.close() } catch (_: Throwable) {}
            throw e
        }
        return KableConnection(p, address, ad.name ?: ad.peripheralName)
    }

    // Guards access to the shared advertisement cache via the platform lock.
    private fun <T> synchronized(lock: Any, block: () -> T): T = locked(lock, block)
}

/**
 * Uuid.parse throws on a malformed service or characteristic string.
 */
internal fun char(service: String, characteristic: String) =
    characteristicOf(Uuid.parse(service), Uuid.parse(characteristic))
