package coffee.liz.rookery.scramble

import coffee.liz.rookery.model.Event
import coffee.liz.rookery.puzzle.Cube3x3

import cs.min2phase.Search

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

import org.worldcubeassociation.tnoodle.scrambles.PuzzleRegistry

/** TNoodle for scramble generation and drawing; min2phase (a single shared Search) for 3x3 solves.
 *  [next] pre-generates the following scramble for the same event on a background thread. */
class TnoodleScrambler : Scrambler {
    /**
     * One daemon thread at minimum priority: background generation never keeps the JVM alive,
     * yields to other work and runs one scramble at a time.
     */
    private val pool = Executors.newSingleThreadExecutor {
        Thread(it, "scrambler").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
    }
    /**
     * Holds at most one pending scramble per event.
     */
    private val ahead = ConcurrentHashMap<Event, Future<String>>()

    private fun registry(e: Event): PuzzleRegistry = when (e) {
        Event.E222 -> PuzzleRegistry.TWO
        Event.E333, Event.E333OH -> PuzzleRegistry.THREE
        Event.E444 -> PuzzleRegistry.FOUR
        Event.E555 -> PuzzleRegistry.FIVE
        Event.E666 -> PuzzleRegistry.SIX
        Event.E777 -> PuzzleRegistry.SEVEN
        Event.E333BF, Event.E333MBF -> PuzzleRegistry.THREE_NI
        Event.E444BF -> PuzzleRegistry.FOUR_NI
        Event.E555BF -> PuzzleRegistry.FIVE_NI
        Event.E333FM -> PuzzleRegistry.THREE_FM
        Event.CLOCK -> PuzzleRegistry.CLOCK
        Event.MINX -> PuzzleRegistry.MEGA
        Event.PYRAM -> PuzzleRegistry.PYRA
        Event.SKEWB -> PuzzleRegistry.SKEWB
        Event.SQ1 -> PuzzleRegistry.SQ1
        Event.FTO -> error("TNoodle has no FTO") // random-move scramble below; no preview
    }

    private fun submit(e: Event): Future<String> =
        pool.submit<String> { if (e == Event.FTO) fto() else registry(e).scrambler.generateScramble() }

    /** 30 random FTO turns, never the same face twice in a row. */
    private fun fto(): String {
        val faces = listOf("U", "F", "R", "L", "B", "D", "BR", "BL")
        var last = ""
        return List(30) {
            last = faces.filter { it != last }.random()
            last + listOf("", "'").random()
        }.joinToString(" ")
    }

    override fun warm(event: Event) { ahead.computeIfAbsent(event) { submit(it) } }

    override fun next(event: Event): String {
        // Uses the pre-generated scramble if present, else generates now; get() blocks until it is
        // done and rethrows generation failures wrapped in ExecutionException.
        val s = (ahead.remove(event) ?: submit(event)).get()
        // Queues the following scramble right away so the next call usually doesn't wait.
        ahead[event] = submit(event)
        return s
    }

    /**
     * Created on first solve; the single instance is shared, so solves are serialized on it.
     */
    private val search by lazy { Search() }

    override fun solve3x3(facelets: String): String? {
        // An already solved cube gets an empty solution without running the search.
        if (facelets == Cube3x3.SOLVED) return ""
        // max depth 21, probe limit 100000; min2phase reports failures as "Error ..." strings
        val r = synchronized(search) { search.solution(facelets, 21, 100_000, 0, 0) }
        // Collapses whitespace runs so moves are separated by single spaces.
        return if (r.startsWith("Error")) null else r.trim().replace(Regex("\\s+"), " ")
    }

    /** TNoodle's SVG drawing of the scramble, or null if drawing fails. */
    override fun previewSvg(event: Event, scramble: String): String? = runCatching {
        registry(event).scrambler.drawScramble(scramble, null).toString()
    }.getOrNull()
}
