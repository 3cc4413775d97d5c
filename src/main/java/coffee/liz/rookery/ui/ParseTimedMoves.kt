package coffee.liz.rookery.ui

import coffee.liz.rookery.puzzle.Turn
import coffee.liz.rookery.puzzle.TwistyPuzzle

/** Timed tokens (`move@time`) of a solution, skipping tokens without a time or that fail to parse. */
internal fun parseTimedMoves(moves: String, puzzle: TwistyPuzzle): List<Pair<Turn, Long>> =
    moves.split(' ').filter { '@' in it }
        .mapNotNull { tok ->
            val (mv, t) = tok.split('@', limit = 2)
            // The token is dropped when the move isn't exactly one turn or the time isn't a whole
            // number.
            runCatching { puzzle.parse(mv).single() to t.toLong() }.getOrNull()
        }
