package coffee.liz.rookery.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import coffee.liz.rookery.epochMillis
import coffee.liz.rookery.monoMillis
import coffee.liz.rookery.randomId
import coffee.liz.rookery.today
import coffee.liz.rookery.audio.Chime
import coffee.liz.rookery.images.ImageHit
import coffee.liz.rookery.importer.Importer
import coffee.liz.rookery.model.Event
import coffee.liz.rookery.model.Penalty
import coffee.liz.rookery.model.Puzzle
import coffee.liz.rookery.model.Solve
import coffee.liz.rookery.model.formatTime
import coffee.liz.rookery.puzzle.Cube3x3
import coffee.liz.rookery.puzzle.PuzzleState
import coffee.liz.rookery.puzzle.ScrambleTracker
import coffee.liz.rookery.puzzle.Turn
import coffee.liz.rookery.scramble.Scrambler
import coffee.liz.rookery.stats.PersonalBest
import coffee.liz.rookery.stats.StatKind
import coffee.liz.rookery.stats.StatSummary
import coffee.liz.rookery.store.Repo
import coffee.liz.rookery.timer.TimerMachine
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * App-wide state the screens read, plus the actions that change it.
 *
 * Store-derived data (sessions, solves, stats, letter pairs) is refreshed from [Repo] whenever the
 * store's version advances.
 */
class AppModel(
    val repo: Repo,
    internal val scrambler: Scrambler,
    val host: Host,
    private val scope: CoroutineScope,
) {
    // ── navigation ───────────────────────────────────────────────────────────────────────
    var tab by mutableStateOf(Tab.TIMER)

    // ── modes ────────────────────────────────────────────────────────────────────────────
    var bldMode by mutableStateOf(BldMode.P2W)

    // ── display and penguin ──────────────────────────────────────────────────────────────
    var displayMode by mutableStateOf(false); private set // distraction-free fullscreen timing
    var penguinSays by mutableStateOf<String?>(null); internal set
    private var sayJob: Job? = null

    // ── derived state (refreshed from the store) ─────────────────────────────────────────
    var derived by mutableStateOf(Derived()); private set

    var sessionId by mutableStateOf(repo.pref("lastSession")); private set

    // ── the timer ────────────────────────────────────────────────────────────────────────
    val machine = TimerMachine()
    var timer by mutableStateOf<TimerMachine.State>(TimerMachine.State.Idle); private set

    /** Monotonic milliseconds when the timer state was last synced. */
    var lastActivity by mutableLongStateOf(monoMillis()); private set

    /**
     * Millisecond clock the frame pump writes, so the timer display reads a state read
     * rather than the system clock.
     */
    var now by mutableLongStateOf(0L)
        private set

    // ── the scramble line ────────────────────────────────────────────────────────────────
    /** The scramble the app shows for the current event. */
    var scramble by mutableStateOf(""); private set

    /** SVG preview of the current scramble, or null. */
    var previewSvg by mutableStateOf<String?>(null); private set
    /** The puzzle state the scramble preview draws. */
    var previewState by mutableStateOf<PuzzleState?>(null); private set

    var replay by mutableStateOf<Replay?>(null); internal set
    private var replayJob: Job? = null

    var party by mutableStateOf<Party?>(null)
    var lastPbs by mutableStateOf<List<PersonalBest>>(emptyList()); internal set
    var lastSolveId by mutableStateOf<String?>(null); private set
    /** The solve card open over the timer. */
    var selectedSolveId by mutableStateOf<String?>(null)

    // ── preferences ──────────────────────────────────────────────────────────────────────
    var inspection by mutableStateOf(repo.boolPref("inspection", true)); private set
    var sound by mutableStateOf(repo.boolPref("sound", true)); private set
    var reducedMotion by mutableStateOf(repo.boolPref("reducedMotion", false)); private set

    /**
     * A missing or unknown saved theme falls back to SYSTEM.
     */
    var themeMode by mutableStateOf(
        ThemeMode.entries.firstOrNull { it.name == repo.pref("theme") } ?: ThemeMode.SYSTEM,
    ); private set

    // ── import ───────────────────────────────────────────────────────────────────────────
    var importLog by mutableStateOf<List<String>>(emptyList())

    // ── scramble and smart cube state ────────────────────────────────────────────────────
    /** What the current scramble replaced (null on the first). */
    var previousScramble by mutableStateOf<String?>(null); private set
    /** What [scramble] was made for. */
    private var scrambleEvent: Event? = null

    var timerPane by mutableStateOf("timer")

    /** A text field on the timer tab has focus, so typed keys belong to it, not the timer. */
    var typing by mutableStateOf(false)

    var runningHundredths by mutableStateOf(repo.boolPref("runningHundredths", false)); private set

    private val tracker = ScrambleTracker(scrambler::solve3x3)

    /** The cube's state against the scramble: the recommended plan, and which moves are done. */
    var smartPlan by mutableStateOf(emptyList<String>()); private set
    var smartCorrected by mutableStateOf(false); private set
    var smartSequence by mutableStateOf(emptyList<String>()); private set
    var smartDone by mutableStateOf(emptySet<Int>()); private set
    var smartCurrent by mutableStateOf(-1); private set

    /** The tracker knows the cube's state. */
    var smartKnown by mutableStateOf(false); private set

    /** The cube matches the scramble, so a solve following along would be timed. */
    var smartScrambled by mutableStateOf(false); private set

    /** A solve is following along: the stopwatch runs from the first solve move. */
    var smartRun by mutableStateOf(false); private set

    /** On blind events, the time from the timer starting to the first cube move. */
    var memoMs by mutableStateOf<Long?>(null); private set

    /** Seconds after a smart cube reaches the scramble before the timer starts on its own (negative = off). */
    var autoStart by mutableStateOf(repo.pref("cube.autoStart")?.toIntOrNull() ?: 2); private set

    /** The move log of the live smart-cube solve, saved with the time for replays. */
    private val smartMoves = StringBuilder()
    private var countdownJob: Job? = null

    /** When the smart cube last moved; facelet readings count once it has been still for 400 ms. */
    private var lastMoveAt = 0L

    var liveFacelets by mutableStateOf<String?>(null); private set
    /**
     * 0 means no chime yet, 1 means the 8 s chime played, and 2 means the 12 s chime played.
     */
    private var cue = 0

    // ── content ──────────────────────────────────────────────────────────────────────────
    var braveKey by mutableStateOf(
        // A key saved in settings wins; otherwise the host's key is adopted and saved.
        repo.pref("braveApiKey")?.takeIf { it.isNotBlank() }
            ?: host.braveApiKey?.also { repo.setPref("braveApiKey", it) },
    ); internal set
    var imageHits by mutableStateOf<List<ImageHit>>(emptyList()); private set
    var imageStatus by mutableStateOf(""); private set
    val thumbs = mutableStateMapOf<String, ByteArray>()
    private var imageJob: Job? = null

    val bld by lazy { BldModel(repo) }
    val cube = CubeModel(repo, host.cubes, scope).also {
        it.onMove = { e -> onCubeMove(e.move) }
        it.onFacelets = AppModelCubeFaceletsRef(this)
    }
    val stackmat = StackmatModel(host, scope) { ms ->
        // Stackmat finishes only count on the timer tab.
        if (tab == Tab.TIMER) finishSolve(ms, Penalty.NONE)
    }

    init {
        // The machine takes the saved inspection setting before any timing starts.
        machine.inspection = inspection
        // The machine reports its own finishes through [finishSolve].
        machine.onFinish = AppModelFinishSolveRef(this)
        // The store's version advances with every write, wherever it came from.
        scope.launch { repo.store.version.collect(AppModelBraveKeyCollector(this@AppModel)) }
        // Poll every two seconds, off the main thread.
        scope.launch {
            while (true) {
                delay(2_000)
                withContext(Dispatchers.Default) { AppModelSync(this@AppModel).run() }
            }
        }
    }

    // ── navigation ───────────────────────────────────────────────────────────────────────

    fun changeDisplayMode(on: Boolean) {
        displayMode = on
        // Display mode always shows the timer tab.
        if (on) tab = Tab.TIMER
        host.setFullscreen(on)
    }

    // ── penguin says ─────────────────────────────────────────────────────────────────────

    fun say(text: String, ms: Long = 2_600) {
        // Cancelling the earlier job stops its delay from clearing this newer text.
        sayJob?.cancel()
        penguinSays = text
        sayJob = scope.launch {
            delay(ms)
            penguinSays = null
        }
    }

    // ── derived accessors ────────────────────────────────────────────────────────────────
    val event: Event get() = derived.session?.event ?: Event.E333

    // ── refresh ──────────────────────────────────────────────────────────────────────────

    internal suspend fun refresh() {
        // Build the snapshot off the main thread.
        val wanted = sessionId
        // The snapshot is built from one [sessionId] read. If that session is gone, it falls back
        // to the last session.
        val d = withContext(Dispatchers.Default) {
            val sessions = repo.sessions()
            val session = sessions.firstOrNull { it.id == wanted } ?: sessions.lastOrNull()
            val all = repo.solves()
            Derived(
                sessions = sessions,
                session = session,
                sessionSolves = all.filter { it.sessionId == session?.id },
                sessionStats = StatSummary.of(all.filter { it.sessionId == session?.id }.map { it.result }),
                eventStats = StatSummary.of(all.filter { it.event == session?.event }.map { it.result }),
                pairs = repo.letterPairs(),
            )
        }
        // [derived] is left as it is here. Creating the session selects it, and the refresh that
        // follows fills the snapshot.
        val session = d.session ?: run {
            createSession(Event.E333) // no session yet: start one
            return
        }
        // This comparison must run before [derived] is replaced, or it would compare the new event
        // with itself.
        val eventChanged = session.event != derived.session?.event
        // A session picked while this snapshot was built has a refresh of its own coming.
        if (sessionId != wanted) return
        derived = d
        if (sessionId != session.id) {
            sessionId = session.id // follow the session the snapshot fell back to
        }
        if (eventChanged || scramble.isEmpty()) {
            newScramble()      // a new event needs a scramble of its own
        }
    }

    fun selectSession(id: String) {
        sessionId = id
        repo.setPref("lastSession", id)
        scope.launch { refresh() }
    }

    fun createSession(event: Event) {
        val id = randomId()
        val base = "${event.short.lowercase()}-${today()}"
        // Taken names get a -2, -3, … suffix until the name is free.
        val taken = derived.sessions.map { it.name }.toSet()
        // If both the base name and base-2 are taken, the new name is base-3.
        val name = if (base !in taken) base
            else generateSequence(2) { it + 1 }.map { "$base-$it" }.first { it !in taken }
        repo.createSession(id, name, event, epochMillis())
        selectSession(id)
    }

    // ── sessions ─────────────────────────────────────────────────────────────────────────

    fun renameSession(id: String, name: String) {
        // Blank names are ignored, and other names are saved trimmed.
        if (name.isNotBlank()) repo.renameSession(id, name.trim())
    }

    fun deleteSession(id: String) {
        // Move on to the last other session once the selected one is gone.
        val next = derived.sessions.lastOrNull { it.id != id }
        repo.deleteSession(id)
        if (next != null && id == sessionId) selectSession(next.id)
    }

    // ── scramble ─────────────────────────────────────────────────────────────────────────
    /**
     * A fresh scramble for the current event, made off the main thread. It is dropped if the
     * event changed in the meantime.
     */
    fun newScramble() {
        val e = event
        // A scramble made for another event is cleared at once, so it is never shown while the new
        // one is being made.
        if (scrambleEvent != e) {
            scramble = ""; previousScramble = null; previewSvg = null; previewState = null
        }
        scope.launch {
            val s = withContext(Dispatchers.Default) { AppModelScrambleNext(this@AppModel, e)() }
            val svg = withContext(Dispatchers.Default) { AppModelScrambleSvg(this@AppModel, e, s)() }
            val st = withContext(Dispatchers.Default) { AppModelScrambleState(e, s).run() }
            // A scramble finished after the event changed is discarded.
            if (event == e) {
                // [previousScramble] only ever holds a scramble of the same event.
                if (scrambleEvent == e && scramble.isNotEmpty()) previousScramble = scramble
                scrambleEvent = e; scramble = s
                previewSvg = svg; previewState = st
                // The tracker follows the new scramble, so it is reset here.
                resetTracker()
            }
        }
    }

    fun changeRunningHundredths(on: Boolean) {
        runningHundredths = on
        repo.setPref("runningHundredths", on)
    }

    // ── timer sync ───────────────────────────────────────────────────────────────────────

    private fun sync() {
        val was = timer
        timer = machine.state
        lastActivity = monoMillis()
        // This acts only on the transition into Running, not on every sync while running.
        if (timer is TimerMachine.State.Running && was !is TimerMachine.State.Running) {
            // A smart-cube solve is followed only when the tracker knows the scrambled cube and
            // no Stackmat is in use.
            smartRun = smartActive && tracker.known && !tracker.solved && !stackmat.enabled
            smartMoves.clear()
            memoMs = null
            // Once the timer runs, a pending auto-start countdown must not fire.
            countdownJob?.cancel(); countdownJob = null
        }
    }

    fun changeAutoStart(seconds: Int) {
        autoStart = seconds
        repo.setPref("cube.autoStart", seconds.toString())
    }

    // ── Bluetooth cubes ──────────────────────────────────────────────────────────────────
    /** A connected smart cube follows 3×3 events, except fewest moves and multi-blind. */
    val smartActive get() =
        cube.connected != null && event.puzzle == Puzzle.CUBE3
            && event != Event.E333FM && event != Event.E333MBF

    private fun publish() {
        smartSequence = tracker.sequence
        smartDone = tracker.done
        smartCurrent = tracker.current
        smartPlan = tracker.plan
        smartCorrected = tracker.corrected
        smartKnown = tracker.known
        smartScrambled = tracker.scrambled
    }

    private fun resetTracker() {
        countdownJob?.cancel(); countdownJob = null
        // The tracker resets only when a smart cube is active and a scramble exists. The published
        // state is refreshed in every case.
        if (smartActive && scramble.isNotEmpty()) tracker.reset(scramble, cube.facelets)
        publish()
    }

    /**
     * A facelet reading from the cube. Before the tracker knows the cube, it anchors it. During a
     * followed solve, a solved reading stops the clock. Otherwise a reading is adopted only once
     * the cube has been still for 400 ms.
     */
    internal fun onCubeFacelets(facelets: String) {
        val now = monoMillis()
        // Until the tracker knows the cube, a reading anchors it against the scramble when a smart
        // event is active. Otherwise the reading only corrects the tracker's state.
        if (!tracker.known) {
            if (smartActive) { tracker.reset(scramble, facelets); publish(); if (tracker.scrambled) onScrambled() }
            else tracker.correct(facelets)
            liveFacelets = tracker.facelets
            return
        }
        // A reading counts as settled only when strictly more than 400 ms have passed since the
        // last move. At exactly 400 ms it is still ignored.
        val settled = now - lastMoveAt > 400
        val running = machine.state as? TimerMachine.State.Running
        if (running != null && smartRun) {
            // This is the solved cube as a facelet string, nine stickers per face in the order U,
            // R, F, D, L, B. It stops the clock only once the cube has settled or the tracker also
            // counts it solved, so a passing reading mid-turn does not end the solve.
            if (facelets == Cube3x3.SOLVED && (settled || tracker.solved)) {
                tracker.correct(facelets); liveFacelets = facelets
                // The stop time is the last move, not the moment of the reading. It is clamped to
                // the start so a move made before running began can never give a negative time.
                machine.finish(maxOf(lastMoveAt, running.since)); sync()
            } else if (settled && tracker.correct(facelets)) {
                liveFacelets = facelets
            }
            return
        }
        // Outside a followed solve, a settled reading corrects the tracker. It replans from the
        // new position only while smart tracking is active and the timer is not running.
        if (settled && tracker.correct(facelets)) {
            liveFacelets = facelets
            if (smartActive && running == null) {
                countdownJob?.cancel(); countdownJob = null
                tracker.replanFromHere()
                publish()
                if (tracker.scrambled) onScrambled()
            }
        }
    }

    /** A turn reported by the connected cube. */
    private fun onCubeMove(move: String) {
        lastMoveAt = monoMillis()
        if (!smartActive) {
            tracker.turn(move)
            liveFacelets = tracker.facelets
            return
        }
        // The finally block keeps [liveFacelets] in step with the tracker even when the handler
        // returns early or throws.
        try { handleCubeMove(move, lastMoveAt) }
        finally { liveFacelets = tracker.facelets }
    }

    private fun handleCubeMove(move: String, now: Long) {
        /** Log the move with its offset from [since], for replays. */
        fun record(since: Long) {
            // Each entry is the move, '@', then milliseconds since the start, then a space. For
            // example, R turned 1,234 ms in gives "R@1234 ". [startReplay] parses this same format
            // back.
            smartMoves.append(move).append('@').append(now - since).append(' ')
        }
        // With a Stackmat, the cube only tracks moves; the clock runs on the display.
        if (stackmat.enabled) {
            // Once the cube is scrambled, moves only feed the tracker. Before that, they count
            // toward the scramble and the progress is published.
            if (tracker.scrambled) {
                tracker.turn(move)
            } else { tracker.move(move); publish() }
            return
        }
        when (val s = machine.state) {
            is TimerMachine.State.Running -> {
                // In a run that is not being followed, moves only update the tracker and are never
                // logged.
                if (!smartRun) {
                    tracker.turn(move)
                    return
                }
                // On blind events the first move closes the memo split.
                if (event.blind && memoMs == null) memoMs = now - s.since
                record(s.since)
                tracker.turn(move)
                if (tracker.solved) { machine.finish(now); sync() }
            }
            is TimerMachine.State.Inspecting -> {
                // The first move ends inspection and is the first solve move.
                machine.beginRunning(now); sync()
                record(now)
                tracker.turn(move)
            }
            else -> {
                val wasScrambled = tracker.scrambled
                // Blind events are excluded here because [onScrambled] starts the run itself. A
                // pending countdown also blocks this path, so a move during the countdown cancels
                // it below instead of starting the clock.
                if (wasScrambled && countdownJob == null && !event.blind) {
                    // Scrambled with no countdown pending: this move starts the solve.
                    machine.beginRunning(now); sync()
                    record(now)
                    tracker.turn(move)
                    return
                }
                // Any other move cancels the countdown. [onScrambled] fires only on the move that
                // takes the cube from unscrambled to scrambled, not on later moves.
                countdownJob?.cancel(); countdownJob = null
                tracker.move(move)
                publish()
                if (!wasScrambled && tracker.scrambled) onScrambled()
            }
        }
    }

    /**
     * The cube reached the scramble: after [autoStart] seconds, start inspection (or, on blind
     * events, the solve itself).
     */
    private fun onScrambled() {
        if (stackmat.enabled) return
        // No countdown runs when [autoStart] is negative. There is also none on a non-blind event
        // without inspection, where the first move starts the solve instead.
        if (autoStart < 0 || !(event.blind || inspection)) return
        countdownJob?.cancel()
        countdownJob = scope.launch {
            // With the default of 2, this waits 2,000 ms.
            delay(autoStart * 1_000L)
            // This is cleared before the checks, so moves made after the countdown fires see no
            // countdown pending.
            countdownJob = null
            // The cube may have been turned off the scramble, or the timer started by hand, during
            // the delay. In either case nothing starts.
            if (tracker.scrambled &&
                (machine.state is TimerMachine.State.Idle || machine.state is TimerMachine.State.Stopped)) {
                val now = monoMillis()
                if (event.blind) machine.beginRunning(now) else machine.beginInspection(now)
                sync()
            }
        }
    }

    // ── space bar ────────────────────────────────────────────────────────────────────────

    fun press() { machine.press(monoMillis()); sync() }
    fun release() { machine.release(monoMillis()); sync() }
    fun cancel() { machine.cancel(); sync() }

    /** Per frame: advance the clock, tick the machine, and chime at 8 s and 12 s of inspection. */
    fun frame() {
        now = monoMillis()
        val before = machine.state
        machine.tick(now)
        // Sync only on a change, since each sync resets [lastActivity].
        if (machine.state != before) sync()
        val since: Long? = when (val t = machine.state) {
            is TimerMachine.State.Inspecting -> t.since
            is TimerMachine.State.Holding -> t.inspectingSince
            is TimerMachine.State.Ready -> t.inspectingSince
            else -> null
        }
        // Resetting the cue outside inspection lets the next inspection chime again.
        if (since == null) { cue = 0; return }
        val t = now - since
        // Each cue level is passed once per inspection. If a frame jumps past 12,000 ms in one go,
        // both chimes play in that frame.
        if (cue < 1 && t >= 8_000) { cue = 1; if (sound) host.playChime(Chime.EIGHT) }
        if (cue < 2 && t >= 12_000) { cue = 2; if (sound) host.playChime(Chime.TWELVE) }
    }

    internal fun finishSolve(ms: Long, penalty: Penalty) {
        val session = derived.session ?: return
        // The run flag is cleared before the misfire check, so a discarded misfire also ends
        // following.
        val followed = smartRun; smartRun = false
        // Anything under 250 ms is a misfire, unless it is a DNF.
        if (ms < 250 && penalty != Penalty.DNF) return
        val id = randomId()
        val solve = Solve(
            id, session.id, session.event, ms,
            // A followed smart-cube solve that never reached solved is a DNF.
            if (followed && !tracker.solved && penalty != Penalty.DNF) Penalty.DNF else penalty,
            scramble,
            "",
            epochMillis(),
            // The move log and memo split are kept only for followed solves.
            smartMoves.toString().trim().ifEmpty { null }.takeIf { followed },
            if (followed) memoMs else null,
        )
        // Stats and prior results are captured before the solve lands, for the PB check.
        val before = derived.eventStats
        // The read happens before [Repo.addSolve], so the prior results never include this solve.
        val allSolves = repo.solves()
        val priorEventResults = allSolves.filter { it.event == session.event }.map { it.result }
        repo.addSolve(solve)
        lastSolveId = solve.id
        // The solve already holds its scramble, so the next one is made only after saving.
        newScramble()
        scope.launch { AppModelFinishSolveTask(before, this@AppModel, solve, priorEventResults).run() }
    }

    internal fun celebrate(pbs: List<PersonalBest>) {
        // The list must not be empty, since maxBy throws on an empty list. The lead is the kind
        // with the largest n.
        val lead = pbs.maxBy { it.kind.n }
        val headline = if (lead.kind == StatKind.SINGLE) "new pb"
            else "new ${lead.kind.label} pb"
        val detail = pbs.joinToString("   ") {
            "${it.kind.label} ${formatTime(it.value, round = it.kind != StatKind.SINGLE)}"
        }
        party = Party(headline, detail)
        if (sound) host.playChime(if (lead.kind == StatKind.SINGLE) Chime.PB else Chime.AVERAGE_PB)
    }

    // ── replay timer solves ──────────────────────────────────────────────────────────────

    /** Play a solve's recorded moves back from its scramble. */
    fun startReplay(solve: Solve) {
        val moves = solve.moves ?: return
        // Starting a replay cancels any replay already playing.
        replayJob?.cancel()
        replayJob = scope.launch {
            var playthrough = AppModelScrambleState(solve.event, solve.scramble).run() ?: return@launch
            val turns = playthrough.puzzle.parse(moves.replace(Regex("@\\d+"), ""))
            replay = Replay(solve.id, playthrough, null, 0, turns.size, 0, true)
            // Turn i spins through the start of its wait, unless motion is reduced, then lands.
            suspend fun play(i: Int, turn: Turn, at: Long, wait: Long) {
                val spin = if (reducedMotion) 0L else minOf(wait, 150L)
                var t = 0L
                while (t < spin) {
                    replay = Replay(solve.id, playthrough, TurnAnim(turn, t.toFloat() / spin), i, turns.size, at + t, true)
                    delay(16); t += 16
                }
                playthrough = playthrough.apply(turn); replay = Replay(solve.id, playthrough, null, i + 1, turns.size, at, true)
                delay(wait - t)
            }
            // Replay at the recorded pace when the log has timings, else one move per 400 ms.
            val timed = parseTimedMoves(moves, playthrough.puzzle)
            // Playback falls back to fixed pacing when no move has a timing or every offset is 0.
            if (timed.isNotEmpty() && timed.any { it.second > 0 }) {
                for (i in timed.indices) {
                    val (turn, at) = timed[i]
                    // The wait is the gap to the next move, clamped to 20–2,000 ms. The last move
                    // has no next move and waits 20 ms. For example, offsets 0, 312 and 5,000 wait
                    // 312, then 2,000, then 20.
                    play(i, turn, at, ((timed.getOrNull(i + 1)?.second ?: at) - at).coerceIn(20, 2_000))
                }
            } else for (i in turns.indices) play(i, turns[i], 400L * i, 400)
            replay = replay?.copy(playing = false, endedSolved = playthrough.isSolved)
        }
    }

    fun stopReplay() { replayJob?.cancel(); replay = null }

    // ── editing ──────────────────────────────────────────────────────────────────────────

    fun setPenalty(id: String, p: Penalty) = repo.setPenalty(id, p)
    fun deleteSolve(id: String) {
        repo.deleteSolve(id)
        if (selectedSolveId == id) selectedSolveId = null
    }

    // ── timer options ────────────────────────────────────────────────────────────────────

    fun lastSolve(): Solve? = derived.sessionSolves.lastOrNull()

    fun changeInspection(on: Boolean) {
        inspection = on
        machine.inspection = on
        repo.setPref("inspection", on)
    }

    fun changeSound(on: Boolean) {
        sound = on
        repo.setPref("sound", on)
    }

    fun changeReducedMotion(on: Boolean) {
        reducedMotion = on
        repo.setPref("reducedMotion", on)
    }

    fun setTheme(m: ThemeMode) {
        themeMode = m
        repo.setPref("theme", m.name)
    }

    fun testChime() { host.playChime(Chime.PB) }
    fun testParty() = celebrate(listOf(PersonalBest(StatKind.SINGLE, 9_990, 10_420)))

    // ── import ───────────────────────────────────────────────────────────────────────────

    fun importCsTimer(): Job = scope.launch {
        val path = host.pickFile("Import csTimer export", listOf("txt", "json"))
            ?: return@launch
        runImport("csTimer: $path") { AppModelCsTimerImport(this@AppModel, path)() }
    }

    fun importLetterPairGym(): Job = scope.launch {
        val path = host.pickFile("Import Letter Pair Gym export", listOf("zip", "json"))
            ?: return@launch
        runImport("Letter Pair Gym: $path") { AppModelLetterPairGymImport(this@AppModel, path)() }
    }

    /** Runs an import off the main thread, logging its summary or its failure. */
    private suspend fun runImport(what: String, block: suspend () -> Importer.Summary) {
        importLog = importLog + what
        try {
            val s = withContext(Dispatchers.Default) { block() }
            // Summary lines and warnings are indented under the import's heading line.
            importLog = importLog + s.lines.map { "    $it" } + s.warnings.map { "    warning: $it" }
        } catch (e: Exception) {
            importLog = importLog + "    failed: ${e.message}"
        }
    }

    // ── letter pairs ─────────────────────────────────────────────────────────────────────

    fun setPrimaryWord(pair: String, word: String) {
        repo.setPrimaryWord(pair, word.trim(), epochMillis())
    }

    fun setPairNote(pair: String, note: String) {
        // A blank note is stored as null.
        repo.setPairNote(pair, note.ifBlank { null })
    }

    fun removeWord(pair: String, word: String) {
        repo.setWordInSet(pair, word, false)
    }

    fun addWord(pair: String, word: String) {
        // Blank words are ignored, and other words are saved trimmed.
        if (word.isNotBlank()) repo.setWordInSet(pair, word.trim(), true)
    }

    fun setPairImageFromFile(pair: String): Job = scope.launch {
        val path = host.pickFile("Image for $pair", listOf("jpg", "jpeg", "png", "webp", "gif"))
            ?: return@launch
        val bytes = host.readFile(path) ?: return@launch
        // Keep the original bytes when the host can't shrink them.
        val (data, ext) = host.shrinkImage(bytes) ?: (bytes to path.substringAfterLast('.', "jpg"))
        repo.setPairImage(pair, repo.store.blobs.put(data, ext))
    }

    fun setPairImageFromClipboard(pair: String): Job = scope.launch {
        imageStatus = "pasting…"
        val stored = withContext(Dispatchers.Default) {
            shrinkClipboardImage()
        }
        // A null means either no image on the clipboard or an image the host could not shrink.
        if (stored == null) {
            imageStatus = "no picture on the clipboard."
            return@launch
        }
        repo.setPairImage(pair, repo.store.blobs.put(stored.first, stored.second))
        imageStatus = ""
    }

    fun blob(name: String): ByteArray? = repo.store.blobs.get(name)

    fun changeBraveKey(key: String?) {
        // A blank key is stored as null.
        repo.setPref("braveApiKey", key?.trim()?.takeIf { it.isNotEmpty() })
        // Clearing also drops the host's key, which is adopted into settings when none is saved.
        if (key == null) host.braveApiKey = null
        braveKey = repo.pref("braveApiKey")
    }

    // ── image search ─────────────────────────────────────────────────────────────────────

    fun searchImages(query: String) {
        imageJob?.cancel()
        imageHits = emptyList()
        thumbs.clear()
        imageStatus = "searching…"
        imageJob = scope.launch {
            try {
                // A missing key throws here. The catch below shows its message as the status.
                val hits = host.searchImages(query, braveKey ?: error("No Brave Search key (see settings)."))
                imageHits = hits
                imageStatus = if (hits.isEmpty()) "nothing found for “$query”." else ""
                for (h in hits) {
                    // These fetches are children of [imageJob], so cancelling the search also
                    // stops them.
                    launch { fetchThumbnail(h) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                imageStatus = e.message ?: "search failed."
            }
        }
    }

    fun clearImageSearch() {
        imageJob?.cancel()
        imageHits = emptyList()
        thumbs.clear()
        imageStatus = ""
    }

    fun useImage(pair: String, hit: ImageHit): Job = scope.launch {
        imageStatus = "fetching…"
        val stored = withContext(Dispatchers.Default) {
            host.fetchBytes(hit.full)?.let { host.shrinkImage(it) }
        }
        if (stored == null) {
            imageStatus = "couldn't read that one. try another."
            return@launch
        }
        repo.setPairImage(pair, repo.store.blobs.put(stored.first, stored.second))
        clearImageSearch()
    }

    suspend fun freshScramble(e: Event): String = withContext(Dispatchers.Default) { scrambler.next(e) }
}
