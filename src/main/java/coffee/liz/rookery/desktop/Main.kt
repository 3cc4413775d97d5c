/*
 * Starts the rookery desktop app, or one of three headless command-line modes chosen by the first
 * argument. In GUI mode it builds a folder-backed Store keyed by the local device id, wraps it in
 * a Repo, warms the scrambler, then opens a Compose window around a single AppModel. Environment
 * variables can preset the model's tab and BLD mode, or schedule a session, a replay or a test
 * party on the window's coroutine scope after fixed delays. The import mode builds the same Store
 * and Repo and feeds each given file to the Importer.
 */
package coffee.liz.rookery.desktop

import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import coffee.liz.rookery.bt.BleTransport
import coffee.liz.rookery.bt.BlueZTransport
import coffee.liz.rookery.bt.KableTransport
import coffee.liz.rookery.importer.Importer
import coffee.liz.rookery.model.Event
import coffee.liz.rookery.scramble.TnoodleScrambler
import coffee.liz.rookery.store.FolderBlobStore
import coffee.liz.rookery.store.FolderLogStorage
import coffee.liz.rookery.store.Repo
import coffee.liz.rookery.store.Store
import coffee.liz.rookery.ui.AppModel
import coffee.liz.rookery.ui.BldMode
import coffee.liz.rookery.ui.RookeryApp
import coffee.liz.rookery.ui.Tab
import coffee.liz.rookery.ui.handleTimerKey
import coffee.liz.rookery.ui.rememberPenguinIcon
import java.nio.file.Files
import java.nio.file.Paths
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** Linux uses the BlueZ transport unless ROOKERY_BLE=kable; everything else goes through Kable. */
fun bleTransport(): BleTransport {
    val os = System.getProperty("os.name").lowercase()
    // Example: on "Linux" with ROOKERY_BLE unset, getenv gives null, which is not "kable", so
    // BlueZ is used. Only the exact value "kable" switches Linux to Kable.
    return if (os.contains("linux") && System.getenv("ROOKERY_BLE") != "kable") BlueZTransport()
    else KableTransport()
}

/**
 * rookery desktop entry point: local config, sync store, scrambler, then the
 * Compose Window with [AppModel] wired in. Also dispatches the headless CLI
 * modes (--import/--cube/--shots).
 */
fun main(args: Array<String>) {
    // Only the first argument selects a mode, and the rest are passed on. The early return means
    // no window is opened and the GUI store set up below is never built.
    if (args.firstOrNull() == "--import") { headlessImport(args.drop(1)); return }
    if (args.firstOrNull() == "--cube") { cubeCli(args.drop(1)); return }
    if (args.firstOrNull() == "--shots") { shots(args.drop(1)); return }
    // On Linux default Skiko to the OpenGL renderer unless one was chosen
    // explicitly; other platforms keep Skiko's own selection.
    val os = System.getProperty("os.name").lowercase()
    if (os.contains("linux") && System.getProperty("skiko.renderApi") == null) {
        System.setProperty("skiko.renderApi", "OPENGL")
    }
    val config = LocalConfig()
    val root = Paths.get(config.syncFolder)
    // The folder must exist before the log and blob stores below are opened on it.
    // createDirectories does not fail if it is already there.
    Files.createDirectories(root)
    val store = Store(config.deviceId, FolderLogStorage(root, config.deviceId), FolderBlobStore(root), System::currentTimeMillis)
    val repo = Repo(store)
    val scrambler = TnoodleScrambler()
    scrambler.warm(Event.E333) // warm up the 3x3 scrambler before the UI starts

    application {
        val windowState = rememberWindowState(
            size = DpSize(1280.dp, 820.dp),
        )
        val scope = rememberCoroutineScope()
        // remember builds the model once for this composition, so recomposition keeps the same
        // AppModel. Coroutines launched on scope belong to the application's composition.
        val model = remember {
            val host = DesktopHost(config)
            host.onFullscreen = { on ->
                windowState.placement =
                    if (on) WindowPlacement.Fullscreen
                    else WindowPlacement.Floating
            }
            // Tab and BLD names must match an enum entry exactly. Any other value is silently
            // ignored.
            AppModel(repo, scrambler, host, scope).also { m ->
                System.getenv("ROOKERY_TAB")?.let { t ->
                    Tab.entries.firstOrNull { it.name == t }?.let { m.tab = it }
                }
                System.getenv("ROOKERY_BLD")?.let { b ->
                    BldMode.entries.firstOrNull { it.name == b }?.let { m.bldMode = it }
                }
                // createSession runs 1500 ms after start. An id that Event.byId cannot resolve
                // schedules nothing.
                System.getenv("ROOKERY_EVENT")?.let { id ->
                    Event.byId(id)?.let { e ->
                        scope.launch { delay(1500); m.createSession(e) }
                    }
                }
                if (System.getenv("ROOKERY_REPLAY") != null) {
                    scope.launch {
                        delay(4000)
                        // After 4000 ms this picks the newest session solve that has recorded
                        // moves. If there is none, no replay starts.
                        m.derived.sessionSolves.lastOrNull { it.moves != null }?.let {
                            m.selectedSolveId = it.id
                            m.startReplay(it)
                        }
                    }
                }
                // ROOKERY_PARTY starts a test party after a delay
                if (System.getenv("ROOKERY_PARTY") != null) {
                    scope.launch { delay(5000); m.testParty() }
                }
            }
        }
        // onPreviewKeyEvent gives every key to handleTimerKey before the focused component sees
        // it. Its Boolean result decides whether the key is consumed.
        Window(
            onCloseRequest = ::exitApplication,
            state = windowState,
            title = "rookery",
            icon = rememberPenguinIcon(),
            onPreviewKeyEvent = { handleTimerKey(model, it) },
        ) {
            RookeryApp(model)
        }
    }
}

// headless CLI import: merge import files into the local store and print the summary
private fun headlessImport(paths: List<String>) {
    val config = LocalConfig()
    val root = Paths.get(config.syncFolder)
    Files.createDirectories(root)
    // This is the same store wiring as the GUI path, but without warming the scrambler.
    val repo = Repo(Store(config.deviceId, FolderLogStorage(root, config.deviceId), FolderBlobStore(root), System::currentTimeMillis))
    val host = DesktopHost(config)
    val importer = Importer(repo)
    for (p in paths) {
        println("» $p")
        // runBlocking finishes each import before the next path is read, so files are merged in
        // argument order.
        val summary = runBlocking {
            // Only the .zip test ignores case. "X.ZIP" counts as a backup, but "BACKUP.JSON" goes
            // to the csTimer branch, whose bytes are decoded as UTF-8.
            if (p.lowercase().endsWith(".zip") || p.endsWith("backup.json")) {
                // If the file cannot be read, error throws, which ends the loop, so later paths
                // are not imported.
                val (json, blobs) = host.readImport(p, "backup.json") ?: error("couldn't read $p")
                importer.letterPairGym(json, blobs)
            } else importer.csTimer(host.readFile(p).decodeToString())
        }
        // Result lines print first with ✓, then warnings with !.
        summary.lines.forEach { println("  ✓ $it") }
        summary.warnings.forEach { println("  ! $it") }
    }
}
