package coffee.liz.rookery.bt

/**
 * Equality is by value: the same uuid and properties compare equal.
 */
data class BleCharacteristic(
    val uuid: String,
    /** GATT property names. */
    val properties: Set<String> = emptySet(),
)
