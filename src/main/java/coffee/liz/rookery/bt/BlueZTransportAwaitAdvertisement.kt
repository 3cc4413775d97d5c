package coffee.liz.rookery.bt

import kotlinx.coroutines.flow.first

/**
 * Waits on [BlueZTransport.scan] for the first advertisement whose address
 * matches [address], ignoring case.
 */
suspend fun BlueZTransport.awaitAdvertisement(address: String): BleAdvertisement =
    scan()
        .first { it.address.equals(address, ignoreCase = true) }
