package coffee.liz.rookery.ui

import coffee.liz.rookery.audio.Chime
import coffee.liz.rookery.model.DNF
import coffee.liz.rookery.model.Solve
import coffee.liz.rookery.model.formatTime
import coffee.liz.rookery.stats.StatKind
import coffee.liz.rookery.stats.StatSummary
import coffee.liz.rookery.stats.newPersonalBests
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reacts to a finished solve: celebrates new personal bests, pecks at a DNF, otherwise says
 *  something random. */
internal class AppModelFinishSolveTask(
    private val before: StatSummary,
    private val model: AppModel,
    private val solve: Solve,
    private val priorResults: List<Long>,
) {
    suspend fun run() {
        // Stats are summarised on Dispatchers.Default, keeping that work off the caller's
        // dispatcher.
        val after: StatSummary = withContext(Dispatchers.Default) {
            AppModelAfterSummary(priorResults, solve).run()
        }
        // Only records that beat an earlier one count; mo3 is left out.
        val pbs = newPersonalBests(before, after)
            .filter { it.previous != null && it.kind != StatKind.MO3 }
        // Overwritten on every solve, so it is empty when nothing earlier was beaten.
        model.lastPbs = pbs
        if (pbs.isNotEmpty()) {
            model.celebrate(pbs)
            model.say("SQUAWK!!", 4_500)
        } else if (solve.result == DNF) {
            // A DNF; the chime plays only with sound enabled.
            if (model.sound) model.host.playChime(Chime.DNF)
            model.say("peck.")
        } else {
            val quotes = listOf(
                "waddle.",
                "squawk.",
                "honk.",
                formatTime(solve.result) + ". waddle.",
                "next.",
            )
            // A fresh random pick each time.
            model.say(quotes.random())
        }
    }
}
