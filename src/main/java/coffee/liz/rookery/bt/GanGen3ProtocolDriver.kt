/*
 * Builds 16-byte command messages and decodes incoming messages that begin with magic 0x55 and
 * have a nonzero length byte. The event type is in the second byte. This class only pulls out
 * fields: moves, facelet serials and move history are handed to onLiveMove, onFaceletsSerial and
 * onMoveHistory, which produce the events for those types.
 */
package coffee.liz.rookery.bt

/**
 * GAN Gen3 protocol driver.
 *
 * - 8-bit message type field, incoming messages start with magic 0x55
 * - Commands start with 0x68 and are padded to 16-byte messages
 * - Hardware name: 5 characters
 */
internal class GanGen3ProtocolDriver(clock: () -> Long) : GanBufferedProtocolDriver(clock) {

    override fun createCommandMessage(command: GanCommand): ByteArray = when (command) {
        GanCommand.REQUEST_FACELETS -> msgOf(16, 0x68, 0x01)
        GanCommand.REQUEST_HARDWARE -> msgOf(16, 0x68, 0x04)
        GanCommand.REQUEST_BATTERY -> msgOf(16, 0x68, 0x07)
        GanCommand.REQUEST_RESET -> msgOf(
            16,
            0x68, 0x05, 0x05,
            0x39, 0x77, 0x00, 0x00, 0x01, 0x23, 0x45, 0x67, 0x89, 0xAB,
        )
    }

    /**
     * Puts the requested start serial and move count into a history request after the 0x68 0x03
     * header.
     */
    override fun moveHistoryMessage(serial: Int, count: Int): ByteArray =
        msgOf(16, 0x68, 0x03, serial, 0x00, count, 0x00)

    override suspend fun handleStateEvent(
        conn: GanRawConnection,
        message: ByteArray,
    ): List<SmartCubeEvent> {
        val timestamp = clock()
        val r = GanBitReader(message)
        val magic = r.bits(0, 8)
        val eventType = r.bits(8, 8)
        val dataLength = r.bits(16, 8)
        // Messages with the wrong magic byte or a zero length are dropped with no events.
        if (magic != 0x55 || dataLength <= 0) return emptyList()

        return when (eventType) {
            0x01 -> {
                // The cube timestamp is a little-endian 32-bit value starting at the fourth byte.
                val deviceTimestamp = r.u32(24, littleEndian = true)
                // The serial is read as a little-endian 16-bit field, and only its low byte is kept.
                val moveSerial = r.bits(56, 16, littleEndian = true) and 0xFF
                // A 2-bit direction and a 6-bit face share one byte that starts at bit 72.
                val direction = r.bits(72, 2)
                val faceBits = r.bits(74, 6)
                onLiveMove(conn, timestamp, deviceTimestamp, moveSerial, direction, faceBits)
            }
            0x02 -> {
                val serial = r.bits(24, 16, littleEndian = true) and 0xFF
                // The serial is reported through onFaceletsSerial before the facelets event is
                // built.
                onFaceletsSerial(conn, timestamp, serial)
                listOf(facelets(readState(r, 40, 61, 77, 121), serial))
            }
            0x06 -> {
                val startSerial = r.bits(24, 8)
                // Moves start at bit 32, and dataLength is passed through with them.
                onMoveHistory(r, timestamp, startSerial, dataLength, movesAt = 32)
            }
            0x07 -> {
                // Versions here are 4-bit nibbles, and gyroSupported is always false in this
                // branch.
                val swMajor = r.bits(72, 4)
                val swMinor = r.bits(76, 4)
                val hwMajor = r.bits(80, 4)
                val hwMinor = r.bits(84, 4)
                val name = buildString { for (i in 0 until 5) append(r.bits(32 + i * 8, 8).toChar()) }
                listOf(SmartCubeEvent.Hardware(
                    name = name.trimEnd('\u0000'),
                    hardwareVersion = "$hwMajor.$hwMinor",
                    softwareVersion = "$swMajor.$swMinor",
                    productDate = null,
                    gyroSupported = false,
                ))
            }
            0x10 -> listOf(SmartCubeEvent.Battery(minOf(r.bits(24, 8), 100)))
            // Disconnects and returns no events. Unknown types also return an empty list.
            0x11 -> { conn.disconnect(); emptyList() }
            else -> emptyList()
        }
    }
}
