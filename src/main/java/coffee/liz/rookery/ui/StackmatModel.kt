package coffee.liz.rookery.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import coffee.liz.rookery.monoMillis
import coffee.liz.rookery.stackmat.StackmatDecoder
import coffee.liz.rookery.stackmat.StackmatPacket
import coffee.liz.rookery.stackmat.StackmatSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The stackmat listener: just the toggle (persisted locally) and the live signal. The timing
 * lives in [StackmatSession]; this owns the audio line and feeds it.
 */
class StackmatModel(
    private val host: Host,
    private val scope: CoroutineScope,
    /** Called with the time in ms of each solve the session reports. */
    onSolve: (ms: Long) -> Unit,
) {
    var enabled by mutableStateOf(false); private set
    /** The chosen capture device name, or null when none is chosen. */
    var input by mutableStateOf(host.localPref("stackmat.input")); private set
    var error by mutableStateOf<String?>(null); private set
    var packet by mutableStateOf<StackmatPacket?>(null); internal set
    var level by mutableStateOf(0f); private set
    /** Whether packets are arriving right now. */
    var live by mutableStateOf(false); internal set

    private var line: AutoCloseable? = null
    private var watchJob: Job? = null
    private var lastPacketAt = 0L

    /**
     * Solves are passed to onSolve through scope, so it runs on the scope's dispatcher rather than
     * inside the packet handling.
     */
    internal val session = StackmatSession { ms -> scope.launch { onSolve(ms) } }

    init {
        // Restore a connection that was left on.
        if (host.localPref("stackmat.enabled") == "true") change(true)
    }

    fun change(on: Boolean) {
        host.setLocalPref("stackmat.enabled", on.toString())
        // Any open line is closed first, so re-enabling or switching input never leaves two
        // captures running. A failing close must not block reopening.
        runCatching { line?.close() }
        line = null
        watchJob?.cancel()
        enabled = on
        error = null
        packet = null
        live = false
        level = 0f
        if (!on) return

        try {
            val decoder = StackmatDecoder(host.audioSampleRate) { p ->
                lastPacketAt = monoMillis()
                // The decoder calls back from the audio capture, so state updates and the session
                // are driven through scope.
                scope.launch {
                    packet = p
                    live = true
                    session.packet(p)
                }
            }
            line = host.openAudio(input) { samples, n ->
                // Called for every captured buffer; feed the decoder.
                decoder.feed(samples, n)
                level = decoder.signal
            }
            // Mark the signal as dead once packets stop arriving.
            watchJob = scope.launch {
                while (enabled) {
                    delay(500)
                    // This is polled every 500 ms, so live drops between 3 and 3.5 s after the
                    // last packet.
                    if (monoMillis() - lastPacketAt > 3_000) live = false
                }
            }
        } catch (x: Exception) {
            // The pref written above stays "true", so the next start tries to open the input
            // again.
            enabled = false
            error = x.message ?: "couldn't open the input"
        }
    }

    /** Change the capture device, reopening the listener on it if it's running. */
    fun chooseInput(name: String?) {
        input = name
        host.setLocalPref("stackmat.input", name)
        if (enabled) change(true)
    }
}
