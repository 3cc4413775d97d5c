package coffee.liz.rookery.bt

/**
 * Data-class equality compares manufacturerData ByteArrays by reference, not by content.
 */
data class BleAdvertisement(
    val address: String,
    val name: String?,
    val rssi: Int?,
    /** Manufacturer-specific data, keyed by Bluetooth SIG company ID. */
    val manufacturerData: Map<Int, ByteArray> = emptyMap(),
    /** Advertised service UUIDs. */
    val serviceUuids: List<String> = emptyList(),
)
