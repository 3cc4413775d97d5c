package coffee.liz.rookery.bt

import java.util.concurrent.CancellationException
import kotlin.math.min

/**
 * Generic buffered protocol driver for the GAN-like BT family, once the cube
 * has been activated. Buffers moves, detects serial gaps and pulls move history
 * from the cube to recover missed moves.
 */
internal abstract class GanBufferedProtocolDriver(protected val clock: () -> Long) : GanProtocolDriver {
    protected var serial = -1
    protected var lastSerial = -1
    protected var lastLocalTimestamp: Long? = null
    private val moveBuffer = ArrayDeque<SmartCubeEvent.Move>()

    /** When non-null, `now` at which a serial gap was first detected. */
    private var stalledSince: Long? = null
    private var lastHistoryRequest = 0L

    // Builds this driver's move-history request message for `(serial, count)`.
    protected abstract fun moveHistoryMessage(serial: Int, count: Int): ByteArray

    private suspend fun requestMoveHistory(conn: GanRawConnection, serialIn: Int, countIn: Int) {
        // History is requested in pairs: odd start serial, even count.
        var serial = serialIn
        var count = countIn
        if (serial % 2 == 0) {
            // Serials are 8-bit and wrap, so an even 0 becomes 255.
            serial = (serial - 1) and 0xFF
        }
        if (count % 2 == 1) {
            count += 1
        }
        // Capping at serial + 1 keeps the count even because serial is odd here. Example: serial
        // 10, count 3 becomes serial 9, count 4.
        count = min(count, serial + 1)

        try {
            conn.sendCommandMessage(moveHistoryMessage(serial, count))
        } catch (e: Exception) {
            // A failed send is dropped and tick() retries it, but cancellation is rethrown so the
            // coroutine can still stop.
            if (e is CancellationException) throw e
        }
    }

    /**
     * Flush buffered moves to decoded moves once they line up with the last
     * serial we saw on the cube. If it doesn't, request the move history to
     * fill in the gap.
     */
    protected suspend fun evictMoveBuffer(conn: GanRawConnection?): List<SmartCubeEvent> {
        val evicted = mutableListOf<SmartCubeEvent>()
        while (moveBuffer.isNotEmpty()) {
            val move = moveBuffer.first()
            // Differences wrap mod 256, so lastSerial 254 and serial 1 give diff 3. Before any
            // serial is known, every move counts as contiguous.
            val diff = if (lastSerial == -1) 1 else (move.serial - lastSerial) and 0xFF
            // Only a gap of two or more stops eviction; the rest of the buffer waits behind it.
            if (diff > 1) {
                // We're missing at least one move.
                if (stalledSince == null) stalledSince = clock()
                if (conn != null) {
                    requestMoveHistory(conn, move.serial, diff)
                    lastHistoryRequest = clock()
                }
                break
            }
            evicted += moveBuffer.removeFirst()
            lastSerial = move.serial
        }
        if (moveBuffer.isEmpty()) {
            stalledSince = null
        }
        // Past 16 waiting moves, release them all rather than waiting for the timeout.
        if (moveBuffer.size > MAX_BUFFERED) {
            evicted += giveUp(conn)
        }
        return evicted
    }

    private suspend fun giveUp(conn: GanRawConnection?): List<SmartCubeEvent> {
        // Stop waiting for the gap to be filled and release every buffered move.
        val releaseAll = moveBuffer.mapIndexed { i, mv ->
            if (i == 0) mv.copy(afterGap = true) else mv
        }
        moveBuffer.clear()
        // Moving lastSerial past the released moves lets later live moves line up again.
        releaseAll.lastOrNull()?.let { lastSerial = it.serial }
        stalledSince = null
        // Request the state and otherwise reset, so we resume from there.
        if (conn != null) {
            createCommandMessage(GanCommand.REQUEST_FACELETS)?.let { msg ->
                try {
                    conn.sendCommandMessage(msg)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                }
            }
        }
        return releaseAll
    }

    override suspend fun tick(conn: GanRawConnection): List<SmartCubeEvent> {
        val since = stalledSince
        if (since != null) {
            val now = clock()
            // Give up after 1500 ms of stall; until then, re-request history every 300 ms.
            if (now - since >= GIVE_UP_MS) {
                return giveUp(conn)
            }
            if (now - lastHistoryRequest >= RETRY_MS) {
                val first = moveBuffer.firstOrNull() ?: return emptyList()
                requestMoveHistory(conn, first.serial, (first.serial - lastSerial) and 0xFF)
                lastHistoryRequest = now
            }
        }
        return emptyList()
    }

    private fun isSerialInRange(
        startSerial: Int, endSerial: Int, serial: Int,
        closedStart: Boolean = false, closedEnd: Boolean = false,
    ): Boolean {
        val serialLength = (endSerial - startSerial) and 0xFF
        val serialIndex = (serial - startSerial) and 0xFF
        // This is an open interval unless closed flags are set. Example: start 250, end 3, serial
        // 1 gives length 9 and index 7, so it is in range.
        return serialLength >= serialIndex &&
            (closedStart || (startSerial - serial) and 0xFF > 0) &&
            (closedEnd || (endSerial - serial) and 0xFF > 0)
    }

    private fun injectMissedMove(move: SmartCubeEvent.Move) {
        if (moveBuffer.isNotEmpty()) {
            val bufferedStartMove = moveBuffer.first()
            if (moveBuffer.any { it.serial == move.serial }) return // Already in buffer.
            if (!isSerialInRange(lastSerial, bufferedStartMove.serial, move.serial)) return // Out of range.
            // History arrives newest first, so only the move directly before the buffer head is
            // accepted, keeping the buffer contiguous.
            if (move.serial == (bufferedStartMove.serial - 1) and 0xFF) moveBuffer.addFirst(move) // Adjusted successfully.
        } else if (isSerialInRange(lastSerial, serial, move.serial, closedEnd = true)) { // Empty, but have previous state info.
            moveBuffer.addFirst(move)
        }
    }

    private suspend fun checkIfMoveMissed(conn: GanRawConnection) {
        val diff = (serial - lastSerial) and 0xFF
        // Serial 0 never triggers a request.
        if (diff > 0 && serial != 0) {
            val first = moveBuffer.firstOrNull()
            val startSerial = first?.serial ?: ((serial + 1) and 0xFF)
            requestMoveHistory(conn, startSerial, diff + 1)
        }
    }

    // Handles a live move packet.
    protected suspend fun onLiveMove(
        conn: GanRawConnection, timestamp: Long, cubeTimestamp: Long,
        moveSerial: Int, direction: Int, faceBits: Int,
    ): List<SmartCubeEvent> {
        // Live moves are ignored until a facelets packet has set lastSerial.
        if (lastSerial == -1) return emptyList()
        lastLocalTimestamp = timestamp
        serial = moveSerial
        val face: Int = LIVE_FACE_BITS.indexOf(faceBits)
        if (face >= 0) {
            moveBuffer.addLast(
                SmartCubeEvent.Move(
                    move = moveName(face, direction),
                    cubeTimestampMs = cubeTimestamp,
                    hostTimestampMs = timestamp,
                    serial = moveSerial,
                ),
            )
        }
        return evictMoveBuffer(conn)
    }

    // Handles a move-history packet.
    //
    // `movesAt` is the bit offset where the move fields start.
    protected suspend fun onMoveHistory(
        r: GanBitReader, timestamp: Long, startSerial: Int, dataLength: Int, movesAt: Int,
    ): List<SmartCubeEvent> {
        // Each byte after the first holds two 4-bit moves. Example: dataLength 5 gives 8 moves.
        val count = (dataLength - 1) * 2
        for (i in 0 until count) {
            // 3-bit face at offset `movesAt + 4*i`, direction bit at `movesAt + 3 + 4*i`.
            val face = HISTORY_FACE_BITS.indexOf(r.bits(movesAt + 4 * i, 3))
            val direction = r.bits(movesAt + 3 + 4 * i, 1)
            if (face >= 0) {
                val move = SmartCubeEvent.Move(
                    move = moveName(face, direction),
                    cubeTimestampMs = null,
                    hostTimestampMs = timestamp,
                    serial = (startSerial - i) and 0xFF,
                    recovered = true,
                )
                injectMissedMove(move)
            }
        }
        // No connection is passed, so handling history never sends another history request.
        return evictMoveBuffer(null)
    }

    // Serial / gap handling for a facelets packet.
    protected suspend fun onFaceletsSerial(conn: GanRawConnection, timestamp: Long, faceletsSerial: Int) {
        serial = faceletsSerial
        if (lastSerial != -1) {
            val ts = lastLocalTimestamp
            // A gap is only checked for when no live move has arrived for over 500 ms.
            if (ts != null && timestamp - ts > 500L) {
                checkIfMoveMissed(conn)
            }
        }
        if (lastSerial == -1) {
            lastSerial = faceletsSerial
        }
    }

    private companion object {
        const val RETRY_MS = 300L
        const val GIVE_UP_MS = 1500L
        const val MAX_BUFFERED = 16

        // Live-packet face bit → face index.
        val LIVE_FACE_BITS = listOf(2, 32, 8, 1, 16, 4)

        // History-packet face code → face index.
        val HISTORY_FACE_BITS = listOf(1, 5, 3, 0, 4, 2)
    }
}
