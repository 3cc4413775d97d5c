/*
 * Each apply returns a new state built from the puzzle's permutation; the string form folds over
 * the parsed turns.
 */
package coffee.liz.rookery.puzzle

/** Per-sticker colors; applying a Turn yields a new state. */
class PuzzleState(val puzzle: TwistyPuzzle, val colors: IntArray) {

    fun apply(t: Turn): PuzzleState {
        val p = puzzle.permutation(t)
        val next = IntArray(colors.size)
        // The color at slot i moves to slot p[i].
        for (i in colors.indices) next[p[i]] = colors[i]
        return PuzzleState(puzzle, next)
    }

    fun apply(alg: String): PuzzleState =
        puzzle.parse(alg).fold(this) { s, t -> s.apply(t) }

    val isSolved: Boolean get() = colors.contentEquals(puzzle.stickerFace)
}
