package coffee.liz.rookery.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import coffee.liz.rookery.bld.BldSetup
import coffee.liz.rookery.bld.Cube3
import coffee.liz.rookery.bld.PieceType
import coffee.liz.rookery.epochMillis
import coffee.liz.rookery.randomId
import coffee.liz.rookery.srs.DrillPicker
import coffee.liz.rookery.srs.Fsrs
import coffee.liz.rookery.srs.Grade
import coffee.liz.rookery.srs.Review
import coffee.liz.rookery.srs.gradeAnswer
import coffee.liz.rookery.store.Repo

/** Review storage + selection for blindsolve drills. Gym history is seeded under p2w: keys,
 *  so earlier answers inform the scheduler. Reloads whenever Repo.store.version changes. */
class BldModel(private val repo: Repo) {
    var setup by mutableStateOf(repo.bldSetup()); private set

    private val history = HashMap<String, MutableList<Review>>()
    private var loadedVersion = -1L
    private fun refresh() {
        val v = repo.store.version.value
        // Rebuild only when the store version changes; the initial -1 forces the first load.
        if (v == loadedVersion) return
        loadedVersion = v
        history.clear()
        // Seeds go in first only when an item has stored reviews, so stored reviews follow the
        // replayed gym history.
        for (r in repo.reviews()) history.getOrPut(r.item) { seeds[r.item]?.toMutableList() ?: mutableListOf() }.add(r)
        setup = repo.bldSetup()
    }

    // Gym history replayed as one review per day over the last 30 days: 'm' -> AGAIN, 's' -> HARD, else GOOD.
    private val seeds: Map<String, List<Review>> = run {
        val day = 86_400_000L
        // The record's i-th answer is dated t0 + i days; with 30 answers, the last one lands one
        // day before now.
        val t0 = epochMillis() - 30 * day
        repo.gymHistory().mapKeys { "p2w:${it.key}" }.mapValues { (k, rec) ->
            rec.mapIndexed { i, c -> Review(k, t0 + i * day, when (c) { 'm' -> Grade.AGAIN; 's' -> Grade.HARD; else -> Grade.GOOD }) }
        }
    }

    /**
     * Items with no stored reviews fall back to their seeds alone.
     */
    private fun reviewsOf(item: String): List<Review> { refresh(); return history[item] ?: seeds[item] ?: emptyList() }
    fun memory(item: String) = Fsrs.replay(reviewsOf(item))
    /**
     * Counts AGAIN among the three latest reviews by time, so it is 0 to 3.
     */
    private fun recentMisses(item: String) = reviewsOf(item).sortedBy { it.at }.takeLast(3).count { it.grade == Grade.AGAIN }

    private val picker = DrillPicker()

    fun pick(items: List<String>, recent: List<String>): String? = picker.pick(
        items, ::memory, ::recentMisses, recent.takeLast(minOf(4, items.size / 2)), epochMillis())

    /** Record one answered drill and return its grade. */
    fun record(item: String, correct: Boolean, ms: Long, goodMs: Long = 2500): Grade {
        val g = gradeAnswer(correct, ms, goodMs)
        repo.addReview(randomId(), Review(item, epochMillis(), g, ms))
        return g
    }

    fun updateSetup(s: BldSetup) { repo.setBldSetup(s); setup = s }

    // Every position except those belonging to the buffer piece.
    fun memoPositions(type: PieceType): List<Int> {
        val buffer = Cube3.pieceId(type, setup.buffer(type))
        return (0..23).filter { Cube3.pieceId(type, it) != buffer }
    }

    var sessionRight by mutableStateOf(0)
    var sessionTotal by mutableStateOf(0)
    fun tally(correct: Boolean) { sessionTotal++; if (correct) sessionRight++ }
}
