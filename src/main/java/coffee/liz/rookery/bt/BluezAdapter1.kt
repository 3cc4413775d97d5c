package coffee.liz.rookery.bt

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.types.Variant
import kotlin.jvm.JvmSuppressWildcards

/**
 * `org.bluez.Adapter1` — Bluetooth controller interface: start/stop discovery
 * and set a discovery filter.
 *
 * `@DBusInterfaceName` maps this interface to the bus name `org.bluez.Adapter1`.
 */
@DBusInterfaceName("org.bluez.Adapter1")
@JvmSuppressWildcards
interface BluezAdapter1 : DBusInterface {
    /**
     * Method names keep D-Bus capitalization because dbus-java calls the remote method by this
     * exact name.
     */
    fun StartDiscovery()
    fun StopDiscovery()
    /**
     * Keys are BlueZ filter property names, and each value must be wrapped in a Variant.
     */
    fun SetDiscoveryFilter(filter: Map<String, Variant<*>>)
}
