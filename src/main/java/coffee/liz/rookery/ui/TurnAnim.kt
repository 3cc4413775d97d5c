package coffee.liz.rookery.ui

import coffee.liz.rookery.puzzle.Turn

/** A turn plus how far it has animated. */
data class TurnAnim(val turn: Turn, val progress: Float)
