package coffee.liz.rookery.bld

/** One BLD instruction — "take whatever is in this position to the buffer". */
data class Target(val type: PieceType, val pos: Int)
