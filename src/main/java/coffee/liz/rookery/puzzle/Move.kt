/*
 * Holds one move as an axis index, a set of layers and a quarter value; the set makes layer order
 * and duplicates irrelevant to equality.
 */
package coffee.liz.rookery.puzzle

data class Move(val axis: Int, val layers: Set<Int>, val quarter: Int)
