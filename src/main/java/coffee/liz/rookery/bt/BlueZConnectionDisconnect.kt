package coffee.liz.rookery.bt

internal suspend fun disconnectConnection(
    connection: BlueZTransport.BlueZConnection,
    transport: BlueZTransport,
) {
    // Each StopNotify failure is swallowed, so teardown always reaches Disconnect and close.
    for (cp in connection.notifying) {
        runCatching { transport.bus.getRemoteObject("org.bluez", cp, BluezGattCharacteristic1::class.java).StopNotify() }
    }
    connection.notifying.clear()
    runCatching { connection.device.Disconnect() }
    connection.close()
}
