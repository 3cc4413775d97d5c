/*
 * Contract for per-generation drivers: encode commands, decode state messages, and optionally emit
 * events on tick.
 */
package coffee.liz.rookery.bt

internal interface GanProtocolDriver {
    fun createCommandMessage(command: GanCommand): ByteArray?
    suspend fun handleStateEvent(conn: GanRawConnection, message: ByteArray): List<SmartCubeEvent>
    suspend fun tick(conn: GanRawConnection): List<SmartCubeEvent> = emptyList()
}
