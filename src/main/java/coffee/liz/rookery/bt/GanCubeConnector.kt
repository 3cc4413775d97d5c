package coffee.liz.rookery.bt

import coffee.liz.rookery.monoMillis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Connects to GAN smart cubes: discovers services, identifies the generation,
 * selects the matching encryption key, subscribes to the state
 * notifications, and wires everything into a [GanSmartCube].
 */
class GanCubeConnector(
    private val transport: BleTransport,
    private val aes: Aes128,
    private val clock: () -> Long = ::monoMillis,
) {
    /**
     * Connect to the cube at [address] and return a ready [SmartCube].
     * [mac] is the cube's MAC, passed to the encrypter; it defaults
     * to [address].
     * @throws IllegalStateException when the GATT service is not a GAN
     * service (wrong cube model / not a GAN).
     */
    suspend fun connect(scope: CoroutineScope, address: String, mac: String = address): SmartCube {
        // Opened before the try, so if connecting itself fails there is no connection to close.
        val conn = transport.connect(address)
        try {
            val services = conn.discoverServices()
            val generation = GanGeneration.fromServiceUuids(services.map { it.uuid })
                ?: throw IllegalStateException(
                    "No GAN cube service found on $address - wrong or unsupported cube model",
                )
            // Only GEN2 devices whose name starts with "AiCube" get MOYU_AI_KEY; a null name falls
            // back to GAN_KEY.
            val keyIv = if (generation == GanGeneration.GEN2 &&
                conn.name?.startsWith("AiCube") == true
            ) {
                GanDefinitions.MOYU_AI_KEY
            } else {
                GanDefinitions.GAN_KEY
            }
            val encrypter = GanEncrypter(aes, keyIv, mac)
            val driver: GanProtocolDriver = when (generation) {
                GanGeneration.GEN2 -> GanGen2ProtocolDriver(clock)
                GanGeneration.GEN3 -> GanGen3ProtocolDriver(clock)
                GanGeneration.GEN4 -> GanGen4ProtocolDriver(clock)
            }
            // A subscribe failure also disconnects; on success the connection is handed to
            // GanSmartCube.
            val stateNotifications = conn.subscribe(generation.service, generation.state)
            return GanSmartCube(scope, conn, generation, encrypter, driver, stateNotifications)
        } catch (t: Throwable) {
            // Cleanup runs under NonCancellable so a cancelled caller still releases the
            // connection, and runCatching keeps a disconnect failure from replacing the original
            // error, which is rethrown.
            withContext(NonCancellable) { runCatching { conn.disconnect() } }
            throw t
        }
    }

    companion object {
        /**
         * True when [adv] looks like a GAN cube: advertised name prefix,
         * a GAN service UUID, or a manufacturer data MAC that equals the
         * scanned address.
         */
        fun isGanCube(adv: BleAdvertisement): Boolean =
            GanDefinitions.NAME_PREFIXES.any { adv.name?.startsWith(it) == true } ||
                GanGeneration.fromServiceUuids(adv.serviceUuids) != null ||
                GanDefinitions.macFromManufacturerData(adv.manufacturerData)
                    ?.equals(adv.address, ignoreCase = true) == true
    }
}
