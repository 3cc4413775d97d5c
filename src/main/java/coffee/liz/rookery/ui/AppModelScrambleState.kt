package coffee.liz.rookery.ui

import coffee.liz.rookery.model.Event
import coffee.liz.rookery.puzzle.PuzzleState
import coffee.liz.rookery.puzzle.Puzzles

/** The puzzle state after applying the scramble to a solved puzzle, or null if that fails. */
internal class AppModelScrambleState(
    private val event: Event,
    private val s: String,
) {
    suspend fun run(): PuzzleState? = runCatching {
        // Null if the puzzle is unknown; a throwing apply also becomes null through runCatching.
        Puzzles.of(event.puzzle)?.solved()?.apply(s)
    }.getOrNull()
}
