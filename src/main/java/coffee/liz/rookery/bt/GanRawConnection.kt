/*
 * Link a driver uses to send command bytes and to drop the connection.
 */
package coffee.liz.rookery.bt

internal interface GanRawConnection {
    suspend fun sendCommandMessage(message: ByteArray)
    suspend fun disconnect()
}
