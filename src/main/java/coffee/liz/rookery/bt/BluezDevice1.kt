/*
 * Declares a BlueZ remote-device proxy; method names match the D-Bus members they invoke.
 */
package coffee.liz.rookery.bt

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface

/**
 * `org.bluez.Device1` — a remote Bluetooth device. Connect/Disconnect.
 */
@DBusInterfaceName("org.bluez.Device1")
interface BluezDevice1 : DBusInterface {
    fun Connect()
    fun Disconnect()
}
