package coffee.liz.rookery.ui

import coffee.liz.rookery.puzzle.PuzzleState

/** A running replay. */
data class Replay(
    val solveId: String,
    val state: PuzzleState,
    val anim: TurnAnim?,
    val index: Int,
    val total: Int,
    val elapsedMs: Long,
    val playing: Boolean,
    val endedSolved: Boolean? = null,
)
