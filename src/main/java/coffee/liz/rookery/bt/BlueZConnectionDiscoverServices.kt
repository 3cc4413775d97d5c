package coffee.liz.rookery.bt

import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.types.Variant

internal suspend fun discoverServices(
    transport: BlueZTransport,
    connection: BlueZTransport.BlueZConnection,
): List<BleService> {
    // The trailing slash keeps only objects under this device, not the device object itself.
    val objects = transport.managedObjects().filterKeys { it.startsWith("${connection.path}/") }
    val services = objects.mapNotNull { (p, ifaces) ->
        (ifaces["org.bluez.GattService1"] as Map<String, Variant<*>>?)?.let { p to (it["UUID"]!!.value as String).lowercase() }
    }.toMap()
    val found = HashMap<Pair<String, String>, String>()
    val byService = HashMap<String, MutableList<BleCharacteristic>>()
    for ((p, ifaces) in objects) {
        val c = ifaces["org.bluez.GattCharacteristic1"] as Map<String, Variant<*>>? ?: continue
        // Without a "Service" property, the parent object path is taken as the service.
        val servicePath = (c["Service"]?.value as? DBusPath)?.path ?: p.substringBeforeLast('/')
        // Characteristics whose service is not in the map are dropped.
        val serviceUuid = services[servicePath] ?: continue
        val uuid = (c["UUID"]!!.value as String).lowercase()
        // A repeated service and UUID pair keeps the last path seen.
        found[serviceUuid to uuid] = p
        byService.getOrPut(servicePath) { mutableListOf() } +=
            BleCharacteristic(uuid, BlueZTransport.stringList(c["Flags"]?.value).toSet())
    }
    connection.chars = found
    // Services with no characteristics are still returned, with an empty list.
    return services.map { (p, uuid) -> BleService(uuid, byService[p].orEmpty()) }
}
