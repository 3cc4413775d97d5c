package coffee.liz.rookery.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import coffee.liz.rookery.bt.BleAdvertisement
import coffee.liz.rookery.bt.CubeBackend
import coffee.liz.rookery.bt.GanDefinitions
import coffee.liz.rookery.bt.SmartCube
import coffee.liz.rookery.bt.SmartCubeEvent
import coffee.liz.rookery.model.CubeDevice
import coffee.liz.rookery.store.Repo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Scanning, connection state and the stream of decoded cube events,
 * exposed as Compose snapshot state plus move/facelet callbacks.
 */
class CubeModel(
    private val repo: Repo,
    val backend: CubeBackend?,
    private val scope: CoroutineScope,
) {
    // ADDRESS -> advertisement, live while scanning.
    val found = mutableStateMapOf<String, BleAdvertisement>()

    var scanning by mutableStateOf(false); private set
    /** One status line at a time: scan and connect errors, connection progress. */
    var status by mutableStateOf(""); private set

    // ---- connected cube ------------------------------------------------

    var connected by mutableStateOf<SmartCube?>(null); private set
    var battery by mutableStateOf<Int?>(null); private set
    var hardware by mutableStateOf<String?>(null); private set
    var facelets by mutableStateOf<String?>(null); private set
    var moves by mutableIntStateOf(0); private set
    var lastMove by mutableStateOf<String?>(null); private set

    /** Called on every move event from the connected cube. */
    var onMove: (SmartCubeEvent.Move) -> Unit = {}
    /**
     * Called for every facelet event, polled ones included.
     */
    var onFacelets: (String) -> Unit = {}

    private var scanJob: Job? = null
    private var linkJob: Job? = null

    // ---- scanning ------------------------------------------------------

    fun scan(seconds: Long = 15) {
        val b = backend ?: return
        // Cancels any earlier scan before the map is cleared.
        stopScan()
        found.clear()
        scanning = true
        status = ""

        scanJob = scope.launch {
            try {
                // Timing out ends the scan quietly with no status message; the default 15 s
                // becomes 15000 ms here.
                withTimeoutOrNull(seconds * 1000) {
                    b.scan().collect { adv -> found[adv.address] = adv }
                }
            } catch (e: CancellationException) {
                // Rethrown so stopScan's cancel ends the job instead of showing up as a scan
                // error.
                throw e
            } catch (e: Exception) {
                status = e.message ?: "scan failed"
            } finally {
                // Runs on timeout and error. A cancelled scan leaves the flag to stopScan, which
                // has cleared it already, so it never clears the flag of a newer scan.
                if (isActive) scanning = false
            }
        }
    }

    fun stopScan() { scanJob?.cancel(); scanning = false }

    private val macShape = Regex("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")

    /**
     * Tried in order: MAC from manufacturer data, then the address if it has the form
     * "AA:BB:CC:DD:EE:FF", then a saved device with the same name. Null when all three fail.
     */
    private fun macOf(adv: BleAdvertisement): String? =
        GanDefinitions.macFromManufacturerData(adv.manufacturerData)
            ?: adv.address.takeIf { macShape.matches(it) }
            ?: repo.devices().find { it.name == adv.name }?.mac

    fun pair(adv: BleAdvertisement) {
        val mac = macOf(adv)
        if (mac == null) { status = "can't read this cube's MAC from its advertisement"; return }
        connect(adv.address, adv.name, mac)
    }

    /** Wake an already-paired cube: scan until it advertises,
     * then connect. */
    fun connectKnown(d: CubeDevice) {
        val b = backend ?: return
        stopScan(); linkJob?.cancel()
        status = "looking for ${d.name}"
        linkJob = scope.launch {
            val adv = try {
                withTimeoutOrNull(12_000) {
                    // The MAC match ignores case. The name match needs a non-null advertised name,
                    // so two nameless cubes never match.
                    b.scan().first { macOf(it)?.equals(d.mac, true) == true || (it.name != null && it.name == d.name) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                status = e.message ?: "scan failed"; return@launch
            }
            // Null means nothing matched within 12 s.
            if (adv == null) { status = "can't hear ${d.name}. turn it to wake it"; return@launch }
            // Passes the saved MAC rather than one read from this advertisement.
            connect(adv.address, adv.name ?: d.name, d.mac)
        }
    }

    fun connect(address: String, name: String?, mac: String = address) {
        val b = backend ?: return
        stopScan()
        // The previous link job is cancelled from inside the new one,
        // unless it is the job that is running this code.
        val previous = linkJob
        status = "connecting"
        linkJob = scope.launch {
            if (previous != coroutineContext[Job]) previous?.cancel()
            try {
                // The backend gets the model's scope, not this job's, and the call runs on
                // Dispatchers.Default.
                val cube = withContext(Dispatchers.Default) { b.connect(scope, address, mac) }
                connected = cube
                // Cleared only after connect succeeds, so the previous cube's readings stay until
                // then.
                status = ""; battery = null; hardware = null; facelets = null
                moves = 0; lastMove = null

                // Uppercased so the saved MAC has one form whatever case it came in. The name
                // falls back from the cube, to the caller, to the MAC.
                repo.saveDevice(CubeDevice(mac.uppercase(), cube.name ?: name ?: mac, "gan"))

                // Ask once for hardware, battery and facelets, spaced apart.
                launch {
                    delay(200); cube.requestHardware()
                    delay(300); cube.requestBattery()
                    delay(300); cube.requestFacelets()
                }

                // Poll facelets every 2.5 s while connected.
                launch {
                    // These launches are children of the link job, so cancelling it also stops the
                    // polling.
                    delay(2500)
                    while (true) {
                        // A failed request is ignored so polling keeps going.
                        runCatching { cube.requestFacelets() }
                        delay(2500)
                    }
                }

                cube.events.collect { ev ->
                    when (ev) {
                        is SmartCubeEvent.Move -> {
                            moves++; lastMove = ev.move
                            onMove(ev)
                            // A move flagged afterGap triggers a facelet read.
                            if (ev.afterGap) launch { runCatching { cube.requestFacelets() } }
                        }
                        is SmartCubeEvent.Facelets -> { facelets = ev.facelets; onFacelets(ev.facelets) }
                        is SmartCubeEvent.Battery -> battery = ev.percent
                        is SmartCubeEvent.Hardware ->
                            hardware = listOfNotNull(ev.name, ev.softwareVersion?.let { "sw $it" }).joinToString(" ")
                        is SmartCubeEvent.Gyro -> Unit
                        // The link is gone, so the link job ends, and its polling with it.
                        SmartCubeEvent.Disconnected -> { connected = null; status = "disconnected"; cancel() }
                    }
                }
            } catch (e: CancellationException) {
                // Never swallow cancellation.
                throw e
            } catch (e: Exception) {
                connected = null
                status = e.message ?: "couldn't connect"
            }
        }
    }

    fun disconnect() {
        val cube = connected ?: return
        // Disconnect failures are ignored, and state is cleared and the link job cancelled either
        // way.
        scope.launch { runCatching { cube.disconnect() }; connected = null; linkJob?.cancel(); status = "" }
    }

    /** Resets the cube's state to solved, then re-reads its facelets. */
    fun markSolved() {
        val cube = connected ?: return
        scope.launch {
            runCatching { cube.resetToSolved(); delay(200); cube.requestFacelets() }
        }
    }

    fun forget(mac: String) {
        repo.forgetDevice(mac)
    }
}
