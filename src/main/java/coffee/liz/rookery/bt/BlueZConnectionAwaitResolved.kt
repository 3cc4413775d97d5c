package coffee.liz.rookery.bt

import kotlinx.coroutines.delay

internal suspend fun awaitServicesResolved(
    transport: BlueZTransport,
    connection: BlueZTransport.BlueZConnection,
): Boolean {
    // Polls every 100 ms with no timeout, so it only ever returns true.
    while (transport.props(connection.path, "org.bluez.Device1")["ServicesResolved"] != true) {
        delay(100)
    }
    return true
}
