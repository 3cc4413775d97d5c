package coffee.liz.rookery.bt

import org.freedesktop.dbus.types.Variant

/**
 * Passes an empty options map, so BlueZ reads from offset zero.
 */
internal suspend fun BlueZTransport.BlueZConnection.readCharacteristic(
    service: String,
    characteristic: String,
): ByteArray = char_(service, characteristic).ReadValue(emptyMap<String, Variant<*>>())
