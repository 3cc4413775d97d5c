/*
 * Tests the connector against a fake cube: CubeLink acts as both transport and connection,
 * encrypts the packets it sends and decrypts the commands it receives with a key derived from the
 * same address the connector is given. play() connects, copies the cube's events into a channel,
 * and hands each test a next() with a timeout; it always disconnects at the end. Packets are built
 * bit by bit at fixed offsets with GanBitWriter. The state helper writes the one-turn cube into
 * them, and the now field is the connector's host clock.
 */
package coffee.liz.rookery.bt

import coffee.liz.rookery.bt.SmartCubeEvent.Battery
import coffee.liz.rookery.bt.SmartCubeEvent.Facelets
import coffee.liz.rookery.bt.SmartCubeEvent.Hardware
import coffee.liz.rookery.bt.SmartCubeEvent.Move
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * The key and the advertised address both come from this value, so decryption works only because
 * connect is given the same one.
 */
private const val MAC = "AB:12:34:56:78:9A"

/** The cube's side of the link: packets go out encrypted with the key derived for MAC, commands come back decrypted. */
private class CubeLink(private val service: String) : BleTransport, BleConnection {
    private val enc = GanEncrypter(JvmAes128, GanDefinitions.GAN_KEY, MAC)
    /**
     * The channel is unlimited, so trySend in send never fails while the channel is open and the
     * packets queue in order.
     */
    private val notify = Channel<ByteArray>(Channel.UNLIMITED)
    val gone = CompletableDeferred<Unit>()
    /**
     * The handler is a CubeLink receiver, so a test can call send inside it to answer a command.
     */
    var onCommand: CubeLink.(ByteArray) -> Unit = {}

    fun send(packet: GanBitWriter) { notify.trySend(enc.encrypt(packet.bytes)) }

    override fun scan(): Flow<BleAdvertisement> = emptyFlow()
    /**
     * connect returns the link itself, so the one object serves as both transport and connection.
     */
    override suspend fun connect(address: String) = this
    override val address = MAC
    override val name = "GAN-X"
    /**
     * Only the service id is offered; the tests pass one per cube generation, or an unrelated id.
     */
    override suspend fun discoverServices() = listOf(BleService(service, emptyList()))
    override suspend fun read(service: String, characteristic: String) = ByteArray(0)
    /**
     * Writes are decrypted before they reach onCommand, so tests match plain command bytes.
     */
    override suspend fun write(service: String, characteristic: String, value: ByteArray) = onCommand(enc.decrypt(value))
    /**
     * Every subscription gets the same notify stream, whatever the characteristic.
     */
    override suspend fun subscribe(service: String, characteristic: String) = notify.receiveAsFlow()
    /**
     * The flow emits once, after disconnect completes gone.
     */
    override val disconnected: Flow<Unit> = flow { gone.await(); emit(Unit) }
    override suspend fun disconnect() { gone.complete(Unit) }
}

class GanCubeConnectorTest {
    /**
     * Moves built while now is unchanged carry 5_000 as their third field.
     */
    private var now = 5_000L

    // The cube after one F turn, and its facelets.
    private val fState = CubeState(
        listOf(1, 5, 2, 3, 0, 4, 6, 7), listOf(1, 2, 0, 0, 2, 1, 0, 0),
        listOf(0, 9, 2, 3, 4, 8, 6, 7, 1, 5, 10, 11), listOf(0, 1, 0, 0, 0, 1, 0, 0, 1, 1, 0, 0),
    )
    private val fFacelets = "UUUUUULLLURRURRURRFFFFFFFFFRRRDDDDDDLLDLLDLLDBBBBBBBBB"

    /**
     * Writes the first 7 corners (3-bit permutation, 2-bit orientation) and the first 11 edges
     * (4-bit and 1-bit) of fState; with cpAt 12, corner i sits at bit 12 + 3i.
     */
    private fun GanBitWriter.state(cpAt: Int, coAt: Int, epAt: Int, eoAt: Int) = apply {
        for (i in 0 until 7) put(cpAt + 3 * i, 3, fState.cp[i]).put(coAt + 2 * i, 2, fState.co[i])
        for (i in 0 until 11) put(epAt + 4 * i, 4, fState.ep[i]).put(eoAt + i, 1, fState.eo[i])
    }

    /**
     * Each character is written as one byte, with character i at bit at + 8i.
     */
    private fun GanBitWriter.text(at: Int, s: String) = apply { s.forEachIndexed { i, c -> put(at + 8 * i, 8, c.code) } }

    private fun play(service: String, block: suspend CubeLink.(next: suspend () -> SmartCubeEvent) -> Unit) = runBlocking {
        val link = CubeLink(service)
        // The clock reads the test's now field, so assigning now moves the connector's host time.
        val cube = GanCubeConnector(link, JvmAes128) { now }.connect(this, MAC)
        val events = Channel<SmartCubeEvent>(Channel.UNLIMITED)
        // Starting undispatched subscribes the collector before the block sends its first packet.
        val collector = launch(start = CoroutineStart.UNDISPATCHED) { cube.events.collect { events.send(it) } }
        try {
            // next() fails after 5 s instead of hanging when an expected event never comes.
            link.block { withTimeout(5_000) { events.receive() } }
        } finally {
            // Both cleanups run in finally, because runBlocking waits for the endless collector
            // unless it is cancelled.
            cube.disconnect(); collector.cancel()
        }
    }

    @Test
    fun gen2PacketsDecodeIntoMovesFaceletsBatteryAndHardware() = play(GanDefinitions.GEN2_SERVICE) { next ->
        // A move before the first facelets has no serial baseline and is dropped.
        send(GanBitWriter(20).put(0, 4, 2).put(4, 8, 9))
        // The first state packet, with serial 7, sets the baseline.
        send(GanBitWriter(20).put(0, 4, 4).put(4, 8, 7).state(12, 33, 47, 91))
        assertEquals(Facelets(fFacelets, 7, fState), next())
        // Serial 9 after 7 carries two moves, older first; cube time adds up the elapsed fields.
        send(GanBitWriter(20).put(0, 4, 2).put(4, 8, 9)
            .put(12, 4, 0).put(16, 1, 0).put(47, 16, 40)
            .put(17, 4, 1).put(21, 1, 1).put(63, 16, 100))
        // Of the two moves the older one comes first, with cube time 100; the newer one adds its
        // elapsed 40 to reach 140.
        assertEquals(Move("R'", 100, 5_000, 8, recovered = true), next())
        assertEquals(Move("U", 140, 5_000, 9), next())
        // A zero elapsed field takes the host time since the last move packet.
        now = 5_300
        // The elapsed field is left at zero, so the 300 ms since the last move packet is added:
        // 140 + 300 = 440.
        send(GanBitWriter(20).put(0, 4, 2).put(4, 8, 10).put(12, 4, 5).put(16, 1, 1))
        assertEquals(Move("B'", 440, 5_300, 10), next())
        send(GanBitWriter(20).put(0, 4, 5).put(8, 8, 1).put(16, 8, 2).put(24, 8, 3).put(32, 8, 4)
            .text(40, "GANi3").put(104, 1, 1))
        assertEquals(Hardware("GANi3", "1.2", "3.4", null, true), next())
        // A raw level of 150 is expected to be reported as 100.
        send(GanBitWriter(20).put(0, 4, 9).put(8, 8, 150))
        assertEquals(Battery(100), next())
    }

    @Test
    fun gen3PacketsDecodeIntoMovesFaceletsBatteryAndHardware() = play(GanDefinitions.GEN3_SERVICE) { next ->
        send(GanBitWriter(20).put(0, 8, 0x55).put(8, 8, 0x02).put(16, 8, 16).put(24, 8, 4).state(40, 61, 77, 121))
        assertEquals(Facelets(fFacelets, 4, fState), next())
        send(GanBitWriter(20).put(0, 8, 0x55).put(8, 8, 0x01).put(16, 8, 9)
            .put(24, 32, 123_456, littleEndian = true).put(56, 8, 5).put(72, 2, 1).put(74, 6, 32))
        // The cube time is read as a little-endian 32-bit field.
        assertEquals(Move("R'", 123_456, 5_000, 5), next())
        send(GanBitWriter(20).put(0, 8, 0x55).put(8, 8, 0x07).put(16, 8, 9).text(32, "GAN35")
            .put(72, 4, 2).put(76, 4, 1).put(80, 4, 1).put(84, 4, 3))
        // Nibbles 2 and 1 at bits 72–79 and 1 and 3 at bits 80–87 are expected to come out as
        // "2.1" and "1.3".
        assertEquals(Hardware("GAN35", "1.3", "2.1", null, false), next())
        send(GanBitWriter(20).put(0, 8, 0x55).put(8, 8, 0x10).put(16, 8, 1).put(24, 8, 64))
        assertEquals(Battery(64), next())
    }

    @Test
    fun gen3MoveAfterASerialGapIsRecoveredFromTheHistoryReply() = play(GanDefinitions.GEN3_SERVICE) { next ->
        // The cube's moves by serial, as history codes (face code, direction).
        val played = mapOf(5 to (1 to 0), 6 to (5 to 1), 7 to (0 to 0), 8 to (3 to 0))
        // The fake cube answers a history request by reading the newest serial from byte 2 and the
        // count from byte 4, then listing moves going down from that serial.
        onCommand = { cmd ->
            if (cmd[0] == 0x68.toByte() && cmd[1] == 0x03.toByte()) {
                val from = cmd[2].toInt(); val count = cmd[4].toInt()
                val reply = GanBitWriter(20).put(0, 8, 0x55).put(8, 8, 0x06).put(16, 8, count / 2 + 1).put(24, 8, from)
                // Move i goes at bit 32 + 4i as 3 face bits and 1 direction bit; serials not in
                // the map stay zero.
                for (i in 0 until count) played[from - i]?.let { (f, d) -> reply.put(32 + 4 * i, 3, f).put(35 + 4 * i, 1, d) }
                send(reply)
            }
        }
        fun live(serial: Int, faceBits: Int) = send(GanBitWriter(20).put(0, 8, 0x55).put(8, 8, 0x01).put(16, 8, 9)
            .put(24, 32, 1_000L * serial, littleEndian = true).put(56, 8, serial).put(74, 6, faceBits))
        send(GanBitWriter(20).put(0, 8, 0x55).put(8, 8, 0x02).put(16, 8, 16).put(24, 8, 4).state(40, 61, 77, 121))
        next()
        live(5, 2)
        assertEquals(Move("U", 5_000, 5_000, 5), next())
        // Serials 6 and 7 never arrive live.
        live(8, 8)
        assertEquals(Move("R'", null, 5_000, 6, recovered = true), next())
        assertEquals(Move("D", null, 5_000, 7, recovered = true), next())
        // The live packet's time is 1000 × 8 = 8,000.
        assertEquals(Move("F", 8_000, 5_000, 8), next())
    }

    @Test
    fun gen3GapTheCubeNeverFillsIsGivenUpAfterAndFaceletsAreAskedFor() = play(GanDefinitions.GEN3_SERVICE) { next ->
        val historyAsked = CompletableDeferred<Unit>()
        val faceletsAsked = CompletableDeferred<Unit>()
        // Commands are told apart by their second byte; any command that is not a history request
        // counts as a facelets request.
        onCommand = { cmd -> (if (cmd[1] == 0x03.toByte()) historyAsked else faceletsAsked).complete(Unit) }
        send(GanBitWriter(20).put(0, 8, 0x55).put(8, 8, 0x02).put(16, 8, 16).put(24, 8, 4).state(40, 61, 77, 121))
        next()
        // Serial 7 after a baseline of 4 leaves a gap that the fake cube never answers, because
        // onCommand only records the request.
        send(GanBitWriter(20).put(0, 8, 0x55).put(8, 8, 0x01).put(16, 8, 9).put(56, 8, 7).put(74, 6, 4))
        // 1.5 s after the stall the next tick releases the buffered move, marked as coming after missing ones.
        withTimeout(5_000) { historyAsked.await() }
        now += 1_500
        // No time field was written, so the cube time is 0.
        assertEquals(Move("B", 0, 5_000, 7, afterGap = true), next())
        // After giving up on the gap, the connector asks for the facelets again.
        withTimeout(5_000) { faceletsAsked.await() }
    }

    @Test
    fun gen4PacketsDecodeIntoMovesFaceletsBatteryAndHardware() = play(GanDefinitions.GEN4_SERVICE) { next ->
        send(GanBitWriter(20).put(0, 8, 0xED).put(8, 8, 16).put(24, 8, 20).state(32, 53, 69, 113))
        assertEquals(Facelets(fFacelets, 20, fState), next())
        // The move carries cube time 777 and serial 21, the next serial after the state's 20.
        send(GanBitWriter(20).put(0, 8, 1).put(8, 8, 9).put(16, 32, 777).put(56, 8, 21).put(64, 2, 0).put(66, 6, 8))
        assertEquals(Move("F", 777, 5_000, 21), next())
        // Hardware comes once date, name, software and hardware replies are all in.
        send(GanBitWriter(20).put(0, 8, 0xFA).put(8, 8, 6).put(24, 16, 2023).put(40, 8, 5).put(48, 8, 9))
        send(GanBitWriter(20).put(0, 8, 0xFC).put(8, 8, 9).text(24, "GAN12uiM"))
        send(GanBitWriter(20).put(0, 8, 0xFD).put(8, 8, 2).put(24, 4, 2).put(28, 4, 5))
        send(GanBitWriter(20).put(0, 8, 0xFE).put(8, 8, 2).put(24, 4, 1).put(28, 4, 0))
        // Nothing is emitted until the fourth reply arrives, and the date is built from the year,
        // month and day fields.
        assertEquals(Hardware("GAN12uiM", "1.0", "2.5", "2023-05-09", true), next())
        send(GanBitWriter(20).put(0, 8, 0xEF).put(8, 8, 1).put(16, 8, 55))
        assertEquals(Battery(55), next())
    }

    @Test
    fun connectingToADeviceWithoutAGanServiceFailsAndDisconnects() = runBlocking {
        val link = CubeLink("0000180d-0000-1000-8000-00805f9b34fb")
        // A service that no connector matches makes connect throw, and the link must still end up
        // disconnected.
        assertFailsWith<IllegalStateException> { GanCubeConnector(link, JvmAes128).connect(this, MAC) }
        assertTrue(link.gone.isCompleted)
    }

    @Test
    fun isGanCubeKnowsACubeByNameServiceOrManufacturerData() {
        // The helper fills in a fixed signal strength, so only the name, the manufacturer data and
        // the service ids vary.
        fun ad(name: String? = null, mfr: Map<Int, ByteArray> = emptyMap(), uuids: List<String> = emptyList()) =
            GanCubeConnector.isGanCube(BleAdvertisement(MAC, name, -60, mfr, uuids))
        // Nine bytes: three zeros, then the six given bytes, which the tests pass as the test
        // address's bytes in reverse order.
        fun macData(vararg b: Int) = ByteArray(9) { if (it < 3) 0 else b[it - 3].toByte() }
        assertTrue(ad(name = "GAN12uiM"))
        // The uppercased service id still matches, so the comparison ignores case.
        assertTrue(ad(uuids = listOf(GanDefinitions.GEN4_SERVICE.uppercase())))
        assertTrue(ad(mfr = mapOf(0x0501 to macData(0x9A, 0x78, 0x56, 0x34, 0x12, 0xAB))))
        // Another device: other name and service, and GAN manufacturer data for another MAC or another company's for this one.
        assertFalse(ad("Mi Band", mapOf(0x0501 to macData(0x9B, 0x78, 0x56, 0x34, 0x12, 0xAB)), listOf("0000180d-0000-1000-8000-00805f9b34fb")))
        // The same address bytes under another manufacturer key are rejected.
        assertFalse(ad(mfr = mapOf(0x0502 to macData(0x9A, 0x78, 0x56, 0x34, 0x12, 0xAB))))
    }
}
