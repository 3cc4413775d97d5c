/*
 * Turns BlueZ's D-Bus object tree into BLE scans and connections. One lazily built system-bus
 * connection forwards every PropertiesChanged and InterfacesAdded signal under the BlueZ root to a
 * shared listener list. Scanning and each connection add and remove their own listeners there.
 * After connect, discoverServices must run before read, write or subscribe, because it fills the
 * (service, characteristic) to object-path map they resolve through. A disconnection, whether
 * BlueZ reports it or the caller asks for it, closes the subscription channels and completes the
 * disconnected flow.
 */
package coffee.liz.rookery.bt

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.receiveAsFlow
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.ObjectManager
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.Variant

/**
 * [BleTransport] backed by the system `bluetoothd` over D-Bus (BlueZ).
 *
 * The app talks to the [BLUEZ] well-known name on the **system** bus
 * ([BLUEZ_ROOT] object tree).
 *
 * Behaviour notes:
 * - `subscribe` calls `StartNotify` so the server actually emits frames;
 *   `disconnect` calls `StopNotify` for every active subscription.
 * - connect() waits up to 20 s for an unknown device to show up and up to
 *   15 s for `ServicesResolved`.
 */
class BlueZTransport(private val adapterName: String? = null) :
    BleTransport, AutoCloseable {

    /**
     * Each listener receives (object path, interface name, changed properties). The copy-on-write
     * list lets scans and connections add or remove listeners while the D-Bus signal thread is
     * iterating it.
     */
    private val listeners =
        CopyOnWriteArrayList<(String, String, Map<String, Variant<*>>) -> Unit>()

    /**
     * withShared(false) gives this transport its own connection, so close() ends only that
     * connection. Both signal handlers are registered once, when the connection is first built.
     */
    internal val bus: DBusConnection by lazy {
        DBusConnectionBuilder.forSystemBus().withShared(false).build().also {
            it.addSigHandler(
                Properties.PropertiesChanged::class.java
            ) { s ->
                if (s.path.startsWith(BLUEZ_ROOT))
                    listeners.forEach { l ->
                        l(s.path, s.interfaceName, s.propertiesChanged)
                    }
            }
            // Each interface of a newly added object is passed on as a separate callback with its
            // full property map, so listeners treat a new device like a property change.
            it.addSigHandler(ObjectManager.InterfacesAdded::class.java) { s ->
                if (s.signalSource.path.startsWith(BLUEZ_ROOT))
                    s.interfaces.forEach { (iface, props) ->
                        listeners.forEach { l ->
                            l(s.signalSource.path, iface, props)
                        }
                    }
            }
        }
    }

    /**
     * Keys are turned from DBusPath into plain strings, giving path -> interface -> property name
     * -> Variant.
     */
    internal fun managedObjects(): Map<String, Map<String, Map<String, Variant<*>>>> =
        bus.getRemoteObject(BLUEZ, "/", ObjectManager::class.java)
            .GetManagedObjects()
            .mapKeys { it.key.path }

    /**
     * With an explicit name, the name is matched as a path suffix, so "hci1" selects
     * "/org/bluez/hci1". Otherwise the first powered adapter in sorted order is chosen, falling
     * back to the first adapter of any state. Sorting keeps the choice stable, with hci0 before
     * hci1.
     */
    private fun adapterPath(
        objects: Map<String, Map<String, Map<String, Variant<*>>>> = managedObjects()
    ): String {
        val names = objects.filterValues { ADAPTER in it }.keys.sorted()
        adapterName?.let {
            return names.firstOrNull { p -> p.endsWith("/$it") }
                ?: error("No Bluetooth adapter $it")
        }
        return names.firstOrNull { p ->
            objects[p]!![ADAPTER]!!["Powered"]?.value == true
        } ?: names.firstOrNull()
            ?: error("No Bluetooth adapter found (is bluetoothd running?)")
    }

    private fun adapter(path: String): BluezAdapter1 =
        bus.getRemoteObject(BLUEZ, path, BluezAdapter1::class.java)

    /**
     * For example, adapter "/org/bluez/hci0" and address "aa:bb:cc:dd:ee:ff" give
     * "/org/bluez/hci0/dev_AA_BB_CC_DD_EE_FF".
     */
    private fun devicePath(adapter: String, address: String): String =
        adapter + "/dev_" + address.uppercase().replace(':', '_')

    // --- scanning ----------------------------------------------------

    override fun scan(): Flow<BleAdvertisement> = callbackFlow {
        val objects = managedObjects()
        val adapterPath = adapterPath(objects)
        // PropertiesChanged carries only the keys that changed, so each device's properties are
        // accumulated here. The lock is needed because the signal thread and the initial replay
        // can both update the map.
        val last = HashMap<String, MutableMap<String, Any?>>()

        fun update(
            path: String,
            props: Map<String, Variant<*>>,
            emitIfNoRssi: Boolean,
        ) {
            // Only device objects directly below the adapter, not their GATT children
            if (!path.startsWith("$adapterPath/dev_") ||
                path.count { it == '/' } != adapterPath.count { it == '/' } + 1
            ) return
            // Under "/org/bluez/hci0" (3 slashes) a device path has 4 slashes and is accepted; a
            // GATT service path has 5 and was rejected above.
            val merged = synchronized(last) {
                val p = last.getOrPut(path) { HashMap() }
                props.forEach { (k, v) -> p[k] = v.value }
                p.toMap()
            }
            // Devices only cached by BlueZ have no RSSI and are not currently heard, so the
            // initial replay skips them. Live signals emit once an Address is known.
            if (!emitIfNoRssi && merged["RSSI"] == null) return
            toAdvertisement(merged)?.let { trySend(it) }
        }

        // The listener is registered before the cached objects are replayed, so changes that
        // arrive during the replay are not lost.
        val l: (String, String, Map<String, Variant<*>>) -> Unit =
            { p, iface, props -> if (iface == DEVICE) update(p, props, true) }
        listeners.add(l)
        objects.forEach { (p, ifaces) ->
            ifaces[DEVICE]?.let { update(p, it, false) }
        }

        val adapter = adapter(adapterPath)
        // A rejected filter is ignored and discovery runs unfiltered. DuplicateData keeps repeated
        // advertisements producing RSSI and data updates.
        runCatching {
            adapter.SetDiscoveryFilter(
                mapOf("Transport" to Variant("le"),
                    "DuplicateData" to Variant(true))
            )
        }
        try {
            adapter.StartDiscovery()
        } catch (e: Exception) {
            // An error whose message contains "InProgress" means discovery is already running and
            // is treated as success. Any other error removes the listener and fails the flow.
            if ("InProgress" !in (e.message ?: "")) {
                listeners.remove(l)
                throw e
            }
        }
        // Runs when the collector cancels. A failing StopDiscovery is ignored so the listener
        // removal above still counts.
        awaitClose {
            listeners.remove(l)
            runCatching { adapter.StopDiscovery() }
        }
    }.flowOn(Dispatchers.IO)

    // --- connecting --------------------------------------------------

    override suspend fun connect(address: String): BleConnection = withContext(Dispatchers.IO) {
        val objects = managedObjects()
        val path = devicePath(adapterPath(objects), address)
        // The path is computed from the address before the device exists. first() cancels the scan
        // once a case-insensitive address match arrives, which stops discovery. If nothing matches
        // within 20 s, an error is raised.
        if (path !in objects) {
            withTimeoutOrNull(20_000) {
                scan().first { it.address.equals(address, ignoreCase = true) }
            } ?: error("Device $address not found; is it awake and in range?")
        }
        val conn = BlueZConnection(path, address)
        // If open fails, disconnect drops a link that Connect made, detaches the listeners open
        // registered and completes gone.
        try {
            conn.open()
        } catch (e: Throwable) {
            conn.disconnect(); throw e
        }
        conn
    }

    /**
     * Reading bus here builds the connection if it was never used and then closes it; failures are
     * ignored.
     */
    override fun close() {
        runCatching { bus.close() }
    }

    /**
     * Returns every property of the interface with its Variant unwrapped.
     */
    internal fun props(path: String, iface: String): Map<String, Any> =
        bus.getRemoteObject(BLUEZ, path, Properties::class.java)
            .GetAll(iface).mapValues { it.value.value as Any }

    /**
     * An inner class, so it shares the transport's bus and listener list.
     */
    private inner class BlueZConnection(
        internal val path: String,
        override val address: String,
    ) : BleConnection {
        internal val device =
            bus.getRemoteObject(BLUEZ, path, BluezDevice1::class.java)
        /**
         * Completed once by markGone; disconnected suspends on it and then emits a single Unit.
         */
        internal val gone = CompletableDeferred<Unit>()
        /**
         * Holds the characteristic paths that got StartNotify, so disconnect can call StopNotify
         * on each.
         */
        internal val notifying = CopyOnWriteArrayList<String>()
        internal val channels =
            CopyOnWriteArrayList<Channel<ByteArray>>()
        /**
         * Empty until discoverServices runs; keys are lowercase (service UUID, characteristic
         * UUID) pairs.
         */
        internal var chars: Map<Pair<String, String>, String> = emptyMap()
        override var name: String? = null
            private set

        override val disconnected: Flow<Unit> = flow {
            gone.await()
            emit(Unit)
        }

        /**
         * Tracks only this connection's listeners, so close() leaves the scan's and other
         * connections' listeners in place.
         */
        private val own = CopyOnWriteArrayList<(String, String, Map<String, Variant<*>>) -> Unit>()

        internal fun listen(l: (String, String, Map<String, Variant<*>>) -> Unit) = l.also {
            own.add(l); listeners.add(l)
        }

        suspend fun open() {
            // Registered before Connect, so a link drop during setup already marks the connection
            // gone.
            listen { p, iface, changed ->
                if (p == path && iface == DEVICE && changed["Connected"]?.value == false)
                    markGone()
            }
            var last: Exception? = null
            // Up to three attempts, 500 ms apart. last is cleared on success, and after the third
            // failure it is wrapped and thrown.
            for (attempt in 1..3) {
                try {
                    device.Connect()
                    last = null
                    break
                } catch (e: Exception) {
                    last = e; delay(500)
                }
            }
            last?.let { throw IllegalStateException("Connect to $address failed: ${it.message}", it) }
            // Polls every 100 ms. withTimeoutOrNull returns null after 15 s, which fails the !=
            // true check.
            if (withTimeoutOrNull(15_000) {
                    while (props(path, DEVICE)["ServicesResolved"] != true) delay(100)
                    true
                } != true)
                error("GATT services of $address were not resolved in time")
            name = props(path, DEVICE)["Name"] as? String
        }

        override suspend fun discoverServices(): List<BleService> =
            withContext(Dispatchers.IO) {
                // The trailing "/" keeps the device object itself and similarly prefixed device
                // paths out.
                val objects = managedObjects().filterKeys { it.startsWith("$path/") }
                val services = objects.mapNotNull { (p, ifaces) ->
                    ifaces[GATT_SERVICE]?.let { p to (it["UUID"]!!.value as String).lowercase() }
                }.toMap()
                val found = HashMap<Pair<String, String>, String>()
                val byService = HashMap<String, MutableList<BleCharacteristic>>()
                for ((p, ifaces) in objects) {
                    val c = ifaces[GATT_CHAR] ?: continue
                    // Without a "Service" property, the parent object path is taken as the service.
                    val servicePath = (c["Service"]?.value as? DBusPath)?.path ?: p.substringBeforeLast('/')
                    // Characteristics whose service UUID is unknown are skipped.
                    val serviceUuid = services[servicePath] ?: continue
                    val uuid = (c["UUID"]!!.value as String).lowercase()
                    found[serviceUuid to uuid] = p
                    byService.getOrPut(servicePath) { mutableListOf() } +=
                        BleCharacteristic(uuid, stringList(c["Flags"]?.value).toSet())
                }
                // Replaced as a whole, so a repeat call reflects the current GATT tree.
                chars = found
                // A service with no characteristics gets an empty list.
                services.map { (p, uuid) -> BleService(uuid, byService[p].orEmpty()) }
            }

        /**
         * Both UUIDs are lowercased, so lookups ignore case.
         */
        internal fun charPath(service: String, characteristic: String): String =
            chars[service.lowercase() to characteristic.lowercase()]
                ?: error("Characteristic $characteristic of service $service not found")

        internal fun gattCharacteristic(service: String, characteristic: String) =
            bus.getRemoteObject(BLUEZ, charPath(service, characteristic),
                BluezGattCharacteristic1::class.java)

        override suspend fun read(service: String, characteristic: String): ByteArray =
            withContext(Dispatchers.IO) { gattCharacteristic(service, characteristic).ReadValue(emptyMap()) }

        override suspend fun write(
            service: String, characteristic: String, value: ByteArray,
        ) = withContext(Dispatchers.IO) { gattCharacteristic(service, characteristic).WriteValue(value, emptyMap()) }

        override suspend fun subscribe(service: String, characteristic: String): Flow<ByteArray> =
            withContext(Dispatchers.IO) {
                val characteristicPath = charPath(service, characteristic)
                // With an unlimited buffer, trySend from the signal thread succeeds unless the
                // channel is closed.
                val channel = Channel<ByteArray>(Channel.UNLIMITED)
                channels.add(channel)
                val l = listen { p, iface, changed ->
                    if (p == characteristicPath && iface == GATT_CHAR)
                        // Notifications arrive as changes to the characteristic's Value property.
                        toBytes(changed["Value"]?.value)?.let { channel.trySend(it) }
                }
                try {
                    gattCharacteristic(service, characteristic).StartNotify()
                } catch (e: Exception) {
                    // Undoes the listener and channel added above so a failed subscription leaves
                    // nothing behind.
                    own.remove(l); listeners.remove(l); channels.remove(channel); throw e
                }
                notifying.add(characteristicPath)
                // Closing the channel in markGone ends this flow. Each value goes to only one
                // collector.
                channel.receiveAsFlow()
            }

        /**
         * Safe to call twice: complete and close on an already completed deferred or closed
         * channel just return false.
         */
        private fun markGone() {
            channels.forEach { it.close() }
            gone.complete(Unit)
        }

        fun close() {
            own.forEach { listeners.remove(it) }
            markGone()
        }

        /**
         * NonCancellable lets cleanup finish even if the caller is cancelled. Each remote call's
         * failure is ignored so the later steps still run.
         */
        override suspend fun disconnect() = withContext(NonCancellable + Dispatchers.IO) {
            notifying.forEach { p ->
                runCatching {
                    bus.getRemoteObject(BLUEZ, p, BluezGattCharacteristic1::class.java).StopNotify()
                }
            }
            runCatching { device.Disconnect() }
            close()
        }
    }

    private companion object {
        const val BLUEZ = "org.bluez"
        const val BLUEZ_ROOT = "/org/bluez/"
        const val ADAPTER = "org.bluez.Adapter1"
        const val DEVICE = "org.bluez.Device1"
        const val GATT_SERVICE = "org.bluez.GattService1"
        const val GATT_CHAR = "org.bluez.GattCharacteristic1"

        /**
         * BlueZ byte arrays may arrive as ByteArray or as a List or Array of numbers. For example,
         * listOf(1, 255) becomes bytes 1 and -1.
         */
        fun toBytes(v: Any?): ByteArray? = when (v) {
            is ByteArray -> v
            is List<*> -> ByteArray(v.size) { (v[it] as Number).toByte() }
            is Array<*> -> ByteArray(v.size) { (v[it] as Number).toByte() }
            else -> null
        }

        fun stringList(v: Any?): List<String> = when (v) {
            is List<*> -> v.map { it.toString() }
            is Array<*> -> v.map { it.toString() }
            else -> emptyList()
        }

        /**
         * Returns null without an Address. ManufacturerData keys are numeric ids whose values may
         * still be wrapped in a Variant. Entries with a non-numeric key or a non-byte value are
         * dropped.
         */
        fun toAdvertisement(p: Map<String, Any?>): BleAdvertisement? {
            val address = p["Address"] as? String ?: return null
            val mfr = (p["ManufacturerData"] as? Map<*, *>)?.mapNotNull { (k, v) ->
                (k as? Number)?.toInt()?.let { id ->
                    toBytes((v as? Variant<*>)?.value ?: v)?.let { id to it }
                }
            }?.toMap() ?: emptyMap()
            return BleAdvertisement(
                address = address,
                name = p["Name"] as? String,
                rssi = (p["RSSI"] as? Number)?.toInt(),
                manufacturerData = mfr,
                serviceUuids = stringList(p["UUIDs"]).map { it.lowercase() },
            )
        }
    }
}
