package coffee.liz.rookery.puzzle

/**
 * @property cuts plane offsets c: a vertex p is in a slab when
 *  dot(p, normal) sits between two cuts; sorted descending, so slab 0 is
 *  the +normal-most slab, the last slab is the far side.
 */
class Axis(
    val name: String,
    val normal: V3,
    cuts: List<Double>,
    val order: Int,
) {
    /**
     * Descending order makes the count of cuts above d equal the slab index.
     */
    val cuts: List<Double> = cuts.sortedDescending()

    fun slabOf(p: V3): Int {
        // With cuts [0.33, -0.33] and d = 0, one cut is above, giving slab 1.
        val d = p.dot(normal)
        // index of the first cut that d is greater than = number of cuts above d
        return this.cuts.count { it > d }
    }

    /**
     * N cuts split space into N + 1 slabs.
     */
    val slabs: Int get() = this.cuts.size + 1
}
