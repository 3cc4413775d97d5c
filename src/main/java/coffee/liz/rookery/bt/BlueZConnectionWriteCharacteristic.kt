package coffee.liz.rookery.bt

/**
 * Write a value to a GATT characteristic, passing no extra write options.
 */
internal fun BlueZTransport.BlueZConnection.writeCharacteristic(
    service: String,
    characteristic: String,
    value: ByteArray,
) {
    // An empty options map passes no offset or write type to BlueZ.
    char(service, characteristic).WriteValue(value, emptyMap())
}
