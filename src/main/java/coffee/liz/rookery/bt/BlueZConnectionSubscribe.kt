package coffee.liz.rookery.bt

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

internal suspend fun subscribeCharacteristic(
    connection: BlueZTransport.BlueZConnection,
    transport: BlueZTransport,
    service: String,
    characteristic: String,
): Flow<ByteArray> {
    val cp = connection.charPath(service, characteristic)
    // Unlimited capacity means trySend never drops values while the collector is slow.
    val ch = Channel<ByteArray>(Channel.UNLIMITED)
    connection.channels += ch
    // The listener is added before StartNotify so early notifications are not missed.
    connection.listen { p, iface, changed ->
        if (p == cp && iface == "org.bluez.GattCharacteristic1") {
            changed["Value"]?.let { v -> BlueZTransport.toBytes(v.value)?.let { ch.trySend(it) } }
        }
    }
    transport.bus.getRemoteObject("org.bluez", cp, BluezGattCharacteristic1::class.java).StartNotify()
    connection.notifying += cp
    return ch.receiveAsFlow()
}
