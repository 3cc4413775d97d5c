package coffee.liz.rookery.store

/**
 * A hybrid logical clock. Ordered by physical time, then a counter to break
 * ties within the same millisecond, then the node id to break anything left.
 * String form is `wall-counter-node`, with the wall zero-padded to 13 decimal
 * digits and the counter zero-padded to 4 hex digits.
 */
data class Hlc(val wall: Long, val counter: Int, val node: String) : Comparable<Hlc> {

    /**
     * Node ids compare as plain strings, so the tie-break is lexicographic rather than numeric.
     */
    override fun compareTo(other: Hlc): Int =
        compareValuesBy(this, other, Hlc::wall, Hlc::counter, Hlc::node)

    override fun toString(): String {
        // For non-negative values, the padding keeps string order matching compareTo, but only
        // while the wall fits 13 digits and the counter fits 4 hex digits.
        val w = wall.toString().padStart(13, '0')
        val c = counter.toString(16).padStart(4, '0')
        return "$w-$c-$node"
    }

    companion object {
        fun parse(s: String): Hlc {
            val first = s.indexOf('-')
            val second = s.indexOf('-', first + 1)
            // Only the first two dashes split, so the node may contain dashes.
            require(first > 0 && second > first) { "bad hlc: $s" }
            return Hlc(
                wall = s.substring(0, first).toLong(),
                counter = s.substring(first + 1, second).toInt(16),
                node = s.substring(second + 1),
            )
        }
    }
}
