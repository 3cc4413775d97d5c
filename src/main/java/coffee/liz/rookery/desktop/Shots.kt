package coffee.liz.rookery.desktop

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import coffee.liz.rookery.audio.Chime
import coffee.liz.rookery.bt.BleAdvertisement
import coffee.liz.rookery.bt.CubeBackend
import coffee.liz.rookery.bt.SmartCube
import coffee.liz.rookery.bt.SmartCubeEvent
import coffee.liz.rookery.images.ImageHit
import coffee.liz.rookery.model.Event
import coffee.liz.rookery.model.Penalty
import coffee.liz.rookery.model.Solve
import coffee.liz.rookery.puzzle.Cube3x3
import coffee.liz.rookery.puzzle.NxnCube
import coffee.liz.rookery.scramble.TnoodleScrambler
import coffee.liz.rookery.store.MemoryBlobStore
import coffee.liz.rookery.store.MemoryLogStorage
import coffee.liz.rookery.store.Repo
import coffee.liz.rookery.store.Store
import coffee.liz.rookery.timer.TimerMachine
import coffee.liz.rookery.ui.AppModel
import coffee.liz.rookery.ui.BldMode
import coffee.liz.rookery.ui.Host
import coffee.liz.rookery.ui.Party
import coffee.liz.rookery.ui.RookeryApp
import coffee.liz.rookery.ui.Tab
import coffee.liz.rookery.ui.ThemeMode
import java.io.File
import kotlin.random.Random
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flowOf
import org.jetbrains.skia.EncodedImageFormat

/**
 * Renders the whole app offscreen and dumps PNGs into the directory given
 * as the first argument (default "shots"), at desktop and phone sizes.
 *
 * The smart-cube flow is driven end-to-end through a fake smart cube: the
 * plan follows the scramble, a consumed move advances the plan, a stray
 * turn corrects it, and solving the scramble records the solve by itself.
 * Each check prints "ok" or "FAIL".
 */

val fakeCubeEvents = MutableSharedFlow<SmartCubeEvent>(extraBufferCapacity = 256)

private fun shoot(out: File, model: AppModel, name: String, w: Int = 1280, h: Int = 800,
                  settle: Long = 2500L,
                  setup: () -> Unit) {
    // Setup runs before the scene exists, so the state it changes is already in place for the
    // first frame.
    setup()
    // The scene is built at twice the pixel size with density 2, so w and h act as dp. The default
    // 1280×800 writes a 2560×1600 PNG.
    val scene = ImageComposeScene(width = w * 2, height = h * 2, density = Density(2f)) {
        RookeryApp(model)
    }
    // keep rendering frames until the settle time has passed and take the last one
    val t0 = System.nanoTime()
    var img = scene.render(0)
    // Settle is in milliseconds and nanoTime is in nanoseconds, hence the factor of 1,000,000.
    // Each frame gets the elapsed time, so animations move forward between renders.
    while (System.nanoTime() - t0 < settle * 1_000_000) {
        Thread.sleep(30)
        img = scene.render(System.nanoTime() - t0)
    }
    val f = File(out, "$name.png")
    f.writeBytes(img.encodeToData(EncodedImageFormat.PNG)!!.bytes)
    scene.close()
    println("wrote ${f.name}")
}

fun shots(args: List<String>) {
    val out = File(args.firstOrNull() ?: "shots").apply { mkdirs() }
    val repo = Repo(
        Store("shots", MemoryLogStorage(), MemoryBlobStore()) { System.currentTimeMillis() },
    )
    // A fixed seed keeps the sample times identical on every run.
    val rng = Random(5)
    repo.createSession("s1", "Main 3x3", Event.E333, 1)
    repo.createSession("s2", "Main Pyra", Event.PYRAM, 2)
    // The sample times fall between 11,000 and 16,999 ms. Solve 17 is a DNF, solve 30 gets +2, and
    // `at` rises with i.
    repeat(40) { i ->
        repo.addSolve(Solve("x$i", "s1", Event.E333, 11_000L + rng.nextLong(6000),
            when (i) { 17 -> Penalty.DNF; 30 -> Penalty.PLUS2; else -> Penalty.NONE },
            "R U R' U' F2 D L2 B", "", 1000L + i))
    }
    listOf("AB" to "abacus", "AD" to "adelie", "CH" to "cheese", "GN" to "gentoo",
           "LT" to "latte", "MA" to "macaroni", "CI" to "cider",
           "PG" to "penguin", "WX" to "wax", "KR" to "krill", "FS" to "fish",
           "IG" to "igloo").forEach { (p, w) -> repo.setPrimaryWord(p, w, 5) }
    repo.setPairNote("AD", "the penguin")

    // a stub host with a fake smart cube: same shape as the real backend,
    // but the events come from fakeCubeEvents, so the smart-cube logic can
    // run end-to-end
    val host = object : Host {
        override val deviceId = "sample-device"
        override val audioSampleRate = 44100
        override val cubes = object : CubeBackend {
            override fun scan(): Flow<BleAdvertisement> =
                flowOf(BleAdvertisement(
                    "AA:BB:CC:00:11:22", "GANicE3_1122", -58))
            override suspend fun connect(scope: CoroutineScope, address: String, mac: String) =
                object : SmartCube {
                    override val name = "GANicE3_1122"
                    override val address = address
                    override val events = fakeCubeEvents
                    override suspend fun requestFacelets() {}
                    override suspend fun requestBattery() {}
                    override suspend fun requestHardware() {}
                    override suspend fun resetToSolved() {}
                    override suspend fun disconnect() {}
                }
        }
        override fun audioInputs(): List<String> = listOf("USB Audio Device")
        override fun openAudio(input: String?, onSamples: (FloatArray, Int) -> Unit): AutoCloseable = AutoCloseable { }
        override suspend fun readFile(path: String): ByteArray = ByteArray(0)
        override fun shrinkImage(bytes: ByteArray): Pair<ByteArray, String>? = null
        override suspend fun readImport(path: String, mainEntry: String?): Pair<String, (String) -> ByteArray?> =
            "" to { _ -> null }
        override suspend fun clipboardImage(): ByteArray? = null
        override suspend fun fetchBytes(url: String): ByteArray? = ByteArray(0)
        override suspend fun searchImages(query: String, key: String) =
            emptyList<ImageHit>()
        override var braveApiKey: String? = "x"
        override fun setFullscreen(on: Boolean) {}
        override suspend fun pickFolder(title: String): String? = null
        override var syncFolder: String = "~/Sync/rookery"
        override suspend fun pickFile(title: String, extensions: List<String>): String? = null
        override fun localPref(key: String): String? = null
        override fun setLocalPref(key: String, value: String?) {}
        override var touchInput = false
        override fun playChime(notes: List<Chime.Note>) {}
    }
    val model = AppModel(repo, TnoodleScrambler(), host,
        CoroutineScope(SupervisorJob() + Dispatchers.Default))
    model.selectSession("s1")
    model.setTheme(ThemeMode.DARK)
    shoot(out, model, "timer") { model.setTab(Tab.TIMER) }
    // display mode
    shoot(out, model, "display") { model.changeDisplayMode(true) }
    // Resets display mode so that later shots start from the normal layout.
    model.changeDisplayMode(false)
    // the party animation, captured partway through
    shoot(out, model, "party", settle = 1800L) { model.testParty() }
    // Clears the party so it does not carry into later shots.
    model.setParty(null)
    // each BLD mode
    BldMode.entries.forEach { mode ->
        shoot(out, model, "bld-${mode.name.lowercase()}", settle = 4000L) {
            model.setTab(Tab.BLD); model.setBldMode(mode)
        }
    }
    // phone-sized — portrait, landscape display mode, and a few screens
    shoot(out, model, "phone-timer", 411, 890) { model.setTab(Tab.TIMER) }
    // the mobile solves pane
    shoot(out, model, "phone-sessions", 411, 890, 800L) { model.setTimerPane("solves") }
    model.setTimerPane("timer")
    shoot(out, model, "phone-targets", 411, 890, 3000L) {
        model.setTab(Tab.BLD); model.setBldMode(BldMode.TARGETS)
    }
    shoot(out, model, "phone-display-landscape", 890, 411) { model.changeDisplayMode(true) }
    model.changeDisplayMode(false)
    shoot(out, model, "algs") { model.setTab(Tab.ALGS) }
    shoot(out, model, "phone-algs", 411, 890) { model.setTab(Tab.ALGS) }
    shoot(out, model, "settings") {
        model.setTab(Tab.SETTINGS); model.cube.scan(1)
    }
    // a connected cube on the settings screen — connect the fake,
    // wait for the connect to settle, then feed it status events
    shoot(out, model, "settings-cube") {
        model.cube.connect("AA:BB:CC:00:11:22", "GANicE3_1122")
        model.stackmat.change(true)
        // Gives the connect time to start collecting the shared flow. It has no replay, so events
        // emitted before anyone collects are lost.
        Thread.sleep(300)
        // the fake cube reports charge and a solved facelet state
        fakeCubeEvents.tryEmit(SmartCubeEvent.Battery(87))
        fakeCubeEvents.tryEmit(SmartCubeEvent.Facelets(
            Cube3x3.SOLVED))
    }
    model.stackmat.change(false)

    // ── live cube-driven sessions: 3x3 and 3BLD, each scrambled and
    // solved through the fake cube
    model.changeAutoStart(0)
    for ((label, ev) in listOf("3x3" to Event.E333, "3bld" to Event.E333BF)) {
        // Leaves time for the new session's scramble to exist before the plan is read.
        model.createSession(ev); Thread.sleep(2500)
        // the plan should follow the session's scramble
        val plan0 = model.smartPlan
        check("$label: plan follows the scramble (${plan0.size} moves)",
            model.smartKnown && plan0.isNotEmpty() && !model.smartCorrected)
        // consume the first plan move: it advances
        turn(plan0[0])
        // The whole planned turn is emitted, so it comes off the plan and the rest stays as it was.
        check("$label: first move consumed",
            model.smartPlan == plan0.drop(1))
        // a stray turn off the plan (neither the next face nor its opposite): corrects
        val next = model.smartPlan[0][0]
        // Picks the first face in URFDLB order that is neither the planned face nor its opposite,
        // since index plus 3 mod 6 maps U↔D, R↔L and F↔B. With next = 'U', U itself is skipped and
        // R is chosen because its opposite is L.
        val wrong = "URFDLB".first { it != next && "URFDLB"[(("URFDLB".indexOf(it)) + 3) % 6] != next }
        turn("$wrong")
        check("$label: stray move gives a fix (${model.smartPlan.size} moves)",
            model.smartCorrected && model.smartPlan.isNotEmpty())
        if (label == "3x3") shoot(out, model, "timer-smart", settle = 600) { model.setTab(Tab.TIMER) }
        // finish the scramble by following the plan, move by move
        for (mv in model.smartPlan.toList()) turn(mv)
        check("$label: scrambled", model.smartScrambled)
        // Gives auto-start (delay 0) time to enter inspection or memo.
        Thread.sleep(700)
        val st = model.timer
        if (ev.blind) {
            check("$label: memo started by itself",
                st is TimerMachine.State.Running && model.memoMs == null)
            shoot(out, model, "timer-memo", settle = 900) { }
        } else {
            check("$label: inspection started by itself", st is TimerMachine.State.Inspecting)
        }
        // solve the scramble and turn the solution in on the fake cube
        val before = repo.solves().size
        // The solution is derived from the session's scramble alone, which assumes the stray turn
        // and its fix left the cube in exactly the scrambled state.
        val sol = TnoodleScrambler().solve3x3(
            Cube3x3.facelets(
                NxnCube(3).apply(
                    Cube3x3.faceTurns(model.scramble).joinToString(" ")),
            ),
        )!!.split(" ")
        for (mv in sol) turn(mv)
        // Gives the solved state time to be noticed and the solve written.
        Thread.sleep(500)
        val last = repo.solves().maxByOrNull { it.at }
        // The move count must equal the solution length, so scramble and fix turns must not be
        // counted in the recorded moves.
        check("$label: solve recorded when the cube was solved",
            repo.solves().size == before + 1 && last != null &&
                last.penalty == Penalty.NONE &&
                last.moves?.split(' ')?.size == sol.size)
        if (ev.blind) check("$label: memo split stored (${last?.memoMs} ms)", last?.memoMs != null)
    }
    shoot(out, model, "import") { model.setTab(Tab.IMPORT) }
    // light theme last
    model.setTheme(ThemeMode.LIGHT)
    shoot(out, model, "timer-paper") { model.setTab(Tab.TIMER) }
    // Exits the process outright, so the model's coroutine scope is never cancelled.
    exitProcess(0)
}


/** Emit a move from the fake cube, give the event a
 *  tick to land. */
private fun turn(m: String) {
    // The 256-slot extra buffer lets tryEmit accept a burst of moves without suspending while the
    // collector catches up. Its result is ignored, and the sleep gives the event time to be
    // handled.
    fakeCubeEvents.tryEmit(SmartCubeEvent.Move(m, null, 0))
    Thread.sleep(60)
}

// The shots set the model's properties through these.
private fun AppModel.setTab(t: Tab) { tab = t }
private fun AppModel.setBldMode(b: BldMode) { bldMode = b }
private fun AppModel.setTimerPane(p: String) { timerPane = p }
private fun AppModel.setParty(p: Party?) { party = p }

private fun check(what: String, ok: Boolean) = println("${if (ok) "ok   " else "FAIL "}$what")
