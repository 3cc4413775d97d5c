package coffee.liz.rookery.bt

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.types.Variant
import kotlin.jvm.JvmSuppressWildcards

/**
 * `org.bluez.GattCharacteristic1` — a Bluetooth GATT characteristic:
 *
 * - `ReadValue(options)` — read the value.
 * - `WriteValue(value, options)` — write the value.
 * - `StartNotify` / `StopNotify` — enable / disable change-of-value notifications.
 */
@DBusInterfaceName("org.bluez.GattCharacteristic1")
@JvmSuppressWildcards
interface BluezGattCharacteristic1 : DBusInterface {
    /**
     * Options are sent as a string-to-variant dictionary; an empty map requests default behaviour.
     */
    fun ReadValue(options: Map<String, Variant<*>>): ByteArray
    fun WriteValue(value: ByteArray, options: Map<String, Variant<*>>)
    /**
     * Notified values arrive as PropertiesChanged signals on Value, not as return values.
     */
    fun StartNotify()
    fun StopNotify()
}
