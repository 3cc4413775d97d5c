/*
 * Builds fixed-length command messages and decodes incoming cube messages into events, choosing
 * the branch from the first four bits of each message. The instance keeps state across calls: the
 * last move serial seen, the host time of the last move batch, and a running cube clock. Move
 * messages are dropped until a facelets reply has set lastSerial, so facelets must be requested
 * before moves are reported. Each move message can hold up to seven recent moves, and the change
 * in serial decides how many of them are new.
 */
package coffee.liz.rookery.bt

import kotlin.math.min

/**
 * GAN Gen2 protocol driver.
 *
 * - 4-bit message type field
 * - Commands are padded to 20-byte messages
 * - Gyro events are reported via [gyro]
 */
internal class GanGen2ProtocolDriver(private val clock: () -> Long) : GanProtocolDriver {

    /**
     * Stays at -1 until a facelets message sets it; while it is -1, move messages are ignored.
     */
    private var lastSerial: Int = -1
    private var lastMoveTimestamp: Long = 0L
    /**
     * Running total of the cube-reported elapsed times, used as each move's cube timestamp.
     */
    private var cubeTimestamp: Long = 0L

    override fun createCommandMessage(command: GanCommand): ByteArray = when (command) {
        GanCommand.REQUEST_FACELETS -> msgOf(20, 0x04)
        GanCommand.REQUEST_HARDWARE -> msgOf(20, 0x05)
        GanCommand.REQUEST_BATTERY -> msgOf(20, 0x09)
        GanCommand.REQUEST_RESET -> msgOf(
            20,
            0x0A, 0x05, 0x39, 0x77,
            0x00, 0x00, 0x01, 0x23, 0x45, 0x67, 0x89, 0xAB,
        )
    }

    override suspend fun handleStateEvent(
        conn: GanRawConnection,
        message: ByteArray,
    ): List<SmartCubeEvent> {
        val timestamp = clock()
        val events = mutableListOf<SmartCubeEvent>()
        val r = GanBitReader(message)

        when (r.bits(0, 4)) {
            0x01 -> events.add(gyro(r, 4))

            0x02 -> {
                if (lastSerial == -1) return events
                val serial = r.bits(4, 8)
                // Wraps modulo 256, then caps at 7. For example, lastSerial 254 and serial 1 give
                // (1 - 254) and 0xFF = 3 new moves. An unchanged serial gives 0, and nothing is
                // emitted.
                val diff = min((serial - lastSerial) and 0xFF, 7)
                lastSerial = serial
                if (diff > 0) {
                    // Goes oldest first, so cubeTimestamp grows in order. i = 0 is the newest
                    // move, and moves with a larger i are marked recovered.
                    for (i in diff - 1 downTo 0) {
                        // Each move takes 5 bits starting at bit 12 (4 for the face, 1 for the
                        // direction). The matching 16-bit elapsed times start at bit 47.
                        val face = r.bits(12 + i * 5, 4)
                        val direction = r.bits(16 + i * 5, 1)
                        var elapsed = r.bits(47 + i * 16, 16).toLong()
                        // A zero elapsed value is replaced by the host time since the last move
                        // batch.
                        if (elapsed == 0L) {
                            elapsed = timestamp - lastMoveTimestamp
                        }
                        cubeTimestamp += elapsed
                        // A face value of 6 or more still moves the cube clock forward but
                        // produces no event.
                        if (face < 6) {
                            events.add(SmartCubeEvent.Move(
                                move = moveName(face, direction),
                                cubeTimestampMs = cubeTimestamp,
                                hostTimestampMs = timestamp,
                                serial = (serial - i) and 0xFF,
                                recovered = i != 0,
                            ))
                        }
                    }
                    // Updated only when at least one new move was processed.
                    lastMoveTimestamp = timestamp
                }
            }

            0x04 -> {
                val serial = r.bits(4, 8)
                // Sets the serial only on the first facelets message. Later ones leave move
                // tracking alone.
                if (lastSerial == -1) lastSerial = serial
                events.add(facelets(readState(r, 12, 33, 47, 91), serial))
            }

            0x05 -> {
                val hwMajor = r.bits(8, 8)
                val hwMinor = r.bits(16, 8)
                val swMajor = r.bits(24, 8)
                val swMinor = r.bits(32, 8)
                val gyroSupported = r.bits(104, 1) == 1
                val name = (0 until 8)
                    .map { i -> r.bits(40 + i * 8, 8).toChar() }
                    .joinToString("")
                events.add(SmartCubeEvent.Hardware(
                    name = name.trimEnd('\u0000'),
                    hardwareVersion = "$hwMajor.$hwMinor",
                    softwareVersion = "$swMajor.$swMinor",
                    productDate = null,
                    gyroSupported = gyroSupported,
                ))
            }

            0x09 -> events.add(SmartCubeEvent.Battery(min(r.bits(8, 8), 100)))

            // Disconnects and returns an empty list. Message types not listed here also give an
            // empty list.
            0x0D -> conn.disconnect()
        }

        return events
    }
}
