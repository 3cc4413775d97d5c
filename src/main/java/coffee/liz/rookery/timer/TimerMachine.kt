package coffee.liz.rookery.timer

import coffee.liz.rookery.model.Penalty

/**
 * Pure timer state machine. No Android dependencies, so it is unit-testable
 * with injected clock values.
 *
 * On disabled, it behaves like a normal stackmat: hold for [holdMs] and
 * release to run, press to stop. On enabled, a WCA-style inspection state is
 * inserted: press and release begins the 15s inspection, then hold for
 * [holdMs] and release to start the solve.
 */
class TimerMachine(
    var inspection: Boolean = true,
    var holdMs: Long = 300L,
) {
    sealed interface State {
        data object Idle : State
        /** Inspection running but not held yet. */
        data class Inspecting(val since: Long) : State
        data class Holding(val since: Long, val inspectingSince: Long?) : State
        data class Ready(val inspectingSince: Long?) : State
        data class Running(val since: Long, val penalty: Penalty) : State
        data class Stopped(val ms: Long, val penalty: Penalty, val awaitingRelease: Boolean) : State
    }

    var state: State = State.Idle
        private set

    var onFinish: (ms: Long, penalty: Penalty) -> Unit = { _, _ -> }

    fun press(now: Long) {
        state = when (val s = state) {
            State.Idle -> State.Holding(now, null)
            is State.Inspecting -> State.Holding(now, s.since)
            is State.Running -> {
                val ms = now - s.since
                onFinish(ms, s.penalty)
                // awaitingRelease turns the release that ends this stopping press into a no-op, so
                // a fresh press is needed to hold again.
                State.Stopped(ms, s.penalty, true)
            }
            is State.Stopped -> if (s.awaitingRelease) s else State.Holding(now, null)
            is State.Holding, is State.Ready -> s
        }
    }

    fun release(now: Long) {
        state = when (val s = state) {
            is State.Holding ->
                when {
                    // Keeps the original inspection start, so letting go early does not reset the
                    // inspection clock.
                    s.inspectingSince != null -> State.Inspecting(s.inspectingSince)
                    // With inspection off, a hold released before reaching Ready falls through to
                    // Idle and starts nothing.
                    inspection -> State.Inspecting(now)
                    else -> State.Idle
                }
            is State.Ready -> State.Running(now, inspectionPenalty(s.inspectingSince, now))
            is State.Stopped -> s.copy(awaitingRelease = false)
            else -> s
        }
    }

    /** Call on a frame or timer tick with the current [now]. */
    fun tick(now: Long) {
        val s = state
        // With inspection on, a hold that did not start from inspection never becomes Ready, and
        // its release starts inspection instead. Example with holdMs 300: pressed at 1_000, a tick
        // at 1_300 makes it Ready.
        if (s is State.Holding && now - s.since >= holdMs &&
            (s.inspectingSince != null || !inspection)
        ) {
            state = State.Ready(s.inspectingSince)
        }
        if (s is State.Inspecting && now - s.since > INSPECTION_DNF_MS) {
            // Inspection ran out with no hand down: DNF, finished at zero.
            onFinish(0L, Penalty.DNF)
            state = State.Stopped(0L, Penalty.DNF, false)
        }
    }

    /** Abandon — back to idle. */
    fun cancel() {
        state = State.Idle
    }

    /** Enter inspection without holding the timer. */
    fun beginInspection(now: Long) {
        if (state is State.Idle || state is State.Stopped) {
            state = State.Inspecting(now)
        }
    }

    /** Start solving directly, without a hold. */
    fun beginRunning(now: Long) {
        state = when (val s = state) {
            is State.Inspecting -> State.Running(now, inspectionPenalty(s.since, now))
            State.Idle, is State.Stopped -> State.Running(now, Penalty.NONE)
            else -> return
        }
    }

    /** Stop a running solve without a press. */
    fun finish(now: Long) {
        val s = state as? State.Running ?: return
        val ms = now - s.since
        // No press stopped this solve, so there is no release to swallow.
        state = State.Stopped(ms, s.penalty, awaitingRelease = false)
        onFinish(ms, s.penalty)
    }

    private fun inspectionPenalty(since: Long?, now: Long): Penalty {
        if (since == null) return Penalty.NONE
        val elapsed = now - since
        // Both bounds are exclusive: elapsed 15_000 is NONE, 16_500 is PLUS2, 17_001 is DNF.
        return when {
            elapsed > INSPECTION_DNF_MS -> Penalty.DNF
            elapsed > INSPECTION_MS -> Penalty.PLUS2
            else -> Penalty.NONE
        }
    }

    companion object {
        const val INSPECTION_MS = 15_000L

        // Past this point the inspection is a DNF, and tick finishes the
        // solve automatically.
        const val INSPECTION_DNF_MS = 17_000L
    }
}
