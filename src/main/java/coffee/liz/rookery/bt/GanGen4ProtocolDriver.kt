/*
 * Builds 20-byte command messages for the GAN gen-4 protocol and decodes incoming state messages
 * into SmartCubeEvents based on the mode byte at the start of each message. Live moves, move
 * history and facelets serials go to the buffered base class, which also supplies the clock.
 * Hardware details arrive over four separate replies, which are collected in hwInfo until all four
 * are present. REQUEST_HARDWARE clears that map, so a full Hardware event depends on the four
 * replies that come after the request.
 */
package coffee.liz.rookery.bt

internal class GanGen4ProtocolDriver(
    clock: () -> Long,
) : GanBufferedProtocolDriver(clock) {

    /**
     * Keyed by the reply mode (0xFA, 0xFC, 0xFD, 0xFE). Once all four keys are present, any later
     * hardware reply emits Hardware again until the next REQUEST_HARDWARE clears the map.
     */
    private val hwInfo = mutableMapOf<Int, String>()

    override fun createCommandMessage(command: GanCommand): ByteArray = when (command) {
        GanCommand.REQUEST_FACELETS -> msgOf(20, 0xDD, 4, 0x00, 0xED, 0x00, 0x00)
        GanCommand.REQUEST_HARDWARE -> {
            hwInfo.clear()
            msgOf(20, 0xDF, 3, 0, 0, 0)
        }
        GanCommand.REQUEST_BATTERY -> msgOf(20, 0xDD, 4, 0x00, 0xEF, 0x00, 0x00)
        GanCommand.REQUEST_RESET -> msgOf(
            20, 0xD2, 0x0D, 0x05, 0x39, 0x77, 0x00, 0x00,
            0x01, 0x23, 0x45, 0x67, 0x89, 0xAB,
        )
    }

    /**
     * msgOf keeps only the low byte of each value, so a serial or count above 255 wraps.
     */
    override fun moveHistoryMessage(serial: Int, count: Int): ByteArray =
        msgOf(20, 0xD1, 4, serial, 0, count, 0)

    override suspend fun handleStateEvent(conn: GanRawConnection, message: ByteArray): List<SmartCubeEvent> {
        val ts = clock()
        val r = GanBitReader(message)
        // Byte 0 selects the message kind. Byte 1 is a payload length, which the battery and name
        // cases use as an offset.
        val mode = r.bits(0, 8)
        val dataLength = r.bits(8, 8)
        return when {
            mode == 1 -> {
                val cubeTimestamp = r.u32(16)
                // Only the low 8 bits of the 16-bit field are kept, so move serials wrap at 256.
                val moveCount = r.bits(48, 16) and 0xff
                onLiveMove(
                    conn = conn,
                    timestamp = ts,
                    cubeTimestamp = cubeTimestamp,
                    moveSerial = moveCount,
                    direction = r.bits(64, 2),
                    faceBits = r.bits(66, 6),
                )
            }
            mode == 0xD1 -> onMoveHistory(r, ts, startSerial = r.bits(16, 8), dataLength = dataLength, movesAt = 24)
            mode == 0xED -> {
                val serial = r.bits(16, 16) and 0xff
                onFaceletsSerial(conn, ts, serial)
                // The four runs are passed to readState. Its 11 edge-permutation nibbles take 44
                // bits, which is why edge orientation starts at 69 + 44 = 113.
                listOf(facelets(readState(r, 32, 53, 69, 113), serial))
            }
            mode in 0xFA..0xFE -> {
                when (mode) {
                    0xFA -> {
                        val y = r.bits(24, 16)
                        val m = r.bits(40, 8)
                        val d = r.bits(48, 8)
                        // Year, month and day are zero-padded to 4, 2 and 2 digits.
                        hwInfo[mode] = "${y.toString().padStart(4, '0')}-${m.toString().padStart(2, '0')}-${d.toString().padStart(2, '0')}"
                    }
                    // The character count is dataLength - 1, capped at the bytes after the 3-byte
                    // header and never below zero. For example, dataLength 9 with a 20-byte
                    // message gives min(8, 17) = 8 characters.
                    0xFC -> hwInfo[mode] = (0 until maxOf(0, minOf(dataLength - 1, (message.size * 8 - 24) / 8)))
                        .map { r.bits(24 + it * 8, 8).toChar() }
                        .joinToString("")
                    // Two 4-bit nibbles give major.minor.
                    0xFD -> hwInfo[mode] = "${r.bits(24, 4)}.${r.bits(28, 4)}"
                    0xFE -> hwInfo[mode] = "${r.bits(24, 4)}.${r.bits(28, 4)}"
                }
                if (hwInfo.size == 4) {
                    val name = hwInfo[0xFC]
                    // Gyro support is true only when the reported name is in GYRO_MODELS.
                    listOf(SmartCubeEvent.Hardware(name, hwInfo[0xFE], hwInfo[0xFD], hwInfo[0xFA], name in GYRO_MODELS))
                } else {
                    emptyList()
                }
            }
            mode == 0xEC -> listOf(gyro(r, 16))
            // The battery byte sits right after the payload at bit 8 + dataLength * 8. With
            // dataLength 2 that is byte 3. The value is clamped to 100.
            mode == 0xEF -> listOf(SmartCubeEvent.Battery(minOf(r.bits(8 + dataLength * 8, 8), 100)))
            mode == 0xEA -> { conn.disconnect(); emptyList() }
            else -> emptyList()
        }
    }

    private companion object {
        val GYRO_MODELS = setOf("GAN12uiM")
    }
}
