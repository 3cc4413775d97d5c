/*
 * Drives the timer tab end to end on one UI thread. The model is built on a single-thread
 * dispatcher. Key events go through handleTimerKey, and frames come from frame() or from a
 * rendered TimerScreen. Solves land in an in-memory repository and are read back through the
 * model's derived state. Each test first waits for the model to have a session. A held space
 * becomes Ready only after time passes and a frame runs, not on the key press alone.
 */
package coffee.liz.rookery.ui

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import coffee.liz.rookery.model.Event
import coffee.liz.rookery.model.Penalty
import coffee.liz.rookery.model.Solve
import coffee.liz.rookery.monoMillis
import coffee.liz.rookery.scramble.TnoodleScrambler
import coffee.liz.rookery.stats.StatKind
import coffee.liz.rookery.store.MemoryBlobStore
import coffee.liz.rookery.store.MemoryLogStorage
import coffee.liz.rookery.store.Repo
import coffee.liz.rookery.store.Store
import coffee.liz.rookery.timer.TimerMachine
import java.lang.reflect.Proxy
import java.util.concurrent.Executors
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/** The timer tab's jobs, through the window's key handler, the frame clock and the model. */
class TimerScreenTest {
    // The app's model lives on one UI thread: it is built there, and its coroutines, keys and
    // frames run there.
    private val ui = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * SupervisorJob keeps one failing coroutine from cancelling the rest. The test cancels the
     * scope afterwards.
     */
    private val scope = CoroutineScope(SupervisorJob() + ui)

    // A host with nothing behind it: every call answers null, 0 or false.
    private val host = Proxy.newProxyInstance(Host::class.java.classLoader, arrayOf(Host::class.java)) { _, method, _ ->
        when (method.returnType) {
            // Primitive int and boolean returns get 0 and false, since a proxy cannot return null
            // for them.
            Int::class.javaPrimitiveType -> 0
            Boolean::class.javaPrimitiveType -> false
            else -> null
        }
    } as Host

    /**
     * The model is built inside the UI dispatcher, so it starts on the same thread that later runs
     * its keys and frames.
     */
    private val m = runBlocking(ui) {
        AppModel(
            Repo(Store("test", MemoryLogStorage(), MemoryBlobStore()) { System.currentTimeMillis() }),
            TnoodleScrambler(), host, scope,
        )
    }

    /**
     * Cancel the scope before closing the executor, so no coroutine is left queued on a closed
     * thread.
     */
    @AfterTest fun stop() { scope.cancel(); ui.close() }

    private fun frame() = runBlocking(ui) { m.frame() }

    /**
     * Checks every 20 ms for up to 10 s, then asserts once more. A timeout fails instead of
     * passing silently.
     */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(what())
    }

    @OptIn(InternalComposeUiApi::class)
    private fun key(k: Key, down: Boolean = true, ctrl: Boolean = false) =
        runBlocking(ui) { handleTimerKey(m, KeyEvent(k, if (down) KeyEventType.KeyDown else KeyEventType.KeyUp, isCtrlPressed = ctrl)) }

    /** Hold the space bar until the clock makes it ready, let go, and stop with another key after [ms]. */
    private fun timeSolve(ms: Long) {
        // 350 ms of holding, then one frame, must be enough to turn the hold Ready.
        key(Key.Spacebar); Thread.sleep(350); frame()
        assertIs<TimerMachine.State.Ready>(m.timer)
        key(Key.Spacebar, down = false)
        assertIs<TimerMachine.State.Running>(m.timer)
        Thread.sleep(ms)
        // Any key pressed while running stops the clock.
        key(Key.A)
    }

    @Test
    fun keyboardTimingRecordsOneSolveWithTheClocksTime() {
        until { m.derived.session != null }
        m.changeInspection(false)
        timeSolve(400)
        val stopped = assertIs<TimerMachine.State.Stopped>(m.timer)
        until { m.derived.sessionSolves.isNotEmpty() }
        val s = m.derived.sessionSolves.single()
        assertEquals(m.derived.session!!.id, s.sessionId)
        // The stored time must equal the time the stopped state shows.
        assertEquals(stopped.ms, s.ms)
        assertTrue(s.ms >= 400)
    }

    @Test
    fun theScreenRunsTheClockThatMakesAHeldSpaceReady() {
        until { m.derived.session != null }
        m.changeInspection(false)
        // Renders TimerScreen off-screen. frame() is never called here, so only the screen's own
        // frame loop can make the hold ready.
        val scene = ImageComposeScene(400, 300) { TimerScreen(m) }
        try {
            key(Key.Spacebar)
            val t0 = System.nanoTime()
            // Renders about every 20 ms for 400 ms, passing the time elapsed in nanoseconds.
            while (System.nanoTime() - t0 < 400_000_000) { scene.render(System.nanoTime() - t0); Thread.sleep(20) }
            assertIs<TimerMachine.State.Ready>(m.timer)
        } finally { scene.close() }
    }

    @Test
    fun inspectionPast15SecondsIsPlus2AndPast17IsDnf() {
        until { m.derived.session != null }
        // Inspection began 15.5 s ago: the hold, start and stop still come by keyboard.
        m.machine.beginInspection(monoMillis() - 15_500)
        timeSolve(300)
        until { m.derived.sessionSolves.size == 1 }
        assertEquals(Penalty.PLUS2, m.derived.sessionSolves.last().penalty)
        // Past 17 s the clock itself ends inspection with a DNF.
        m.machine.beginInspection(monoMillis() - 17_001)
        // One frame is enough for the clock to see 17 001 ms and stop the run with a DNF.
        frame()
        assertEquals(Penalty.DNF, assertIs<TimerMachine.State.Stopped>(m.timer).penalty)
        until { m.derived.sessionSolves.size == 2 }
        assertEquals(Penalty.DNF, m.derived.sessionSolves.last().penalty)
    }

    @Test
    fun penaltyChangeMovesTheSessionsAo5() {
        until { m.derived.session != null }
        val session = m.derived.session!!
        // The last solve is the middle time, so +2 on it moves the ao5's kept three.
        listOf(10_000L, 14_000, 11_000, 13_000, 12_000).forEachIndexed { i, ms ->
            m.repo.addSolve(Solve("s$i", session.id, Event.E333, ms, Penalty.NONE, "R U", "", 1_000L + i))
        }
        until { m.derived.sessionStats.line(StatKind.AO5)?.current == 12_000L }
        // Ctrl+2 puts +2 on the last solve, and the handler must return true.
        assertTrue(key(Key.Two, ctrl = true))
        until { m.derived.sessionStats.line(StatKind.AO5)?.current == 12_667L }
    }
}
