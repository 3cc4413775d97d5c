package coffee.liz.rookery.puzzle

/** A rotation of one or more layers about an axis. */
data class Turn(val axis: Int, val layers: Set<Int>, val amount: Int)
