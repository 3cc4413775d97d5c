package coffee.liz.rookery.srs

import kotlin.random.Random

/** Picks the next drill item at random, weighted toward mistakes, staleness and hardness,
 *  skipping avoided items unless nothing else is left. */
class DrillPicker(private val random: Random = Random.Default) {

    /** Selection weight. [recentMisses] = recent failures of the item. */
    fun weight(m: Memory?, now: Long, recentMisses: Int): Double {
        if (m == null) return 1.5                                 // unseen items get a steady trickle
        val r = 1.0 - m.retrievability(now)                       // staler → higher
        val h = (m.difficulty - 1) / 9.0                          // harder → a touch more
        // E.g. just reviewed, difficulty 5, one miss: 0.05 + 0 + 0.36 + 1.2 ≈ 1.61.
        return 0.05 + 2.0 * r + 0.8 * h + 1.2 * recentMisses
    }

    /**
     * Pick one item. [memory] looks up an item's memory (null if unseen), [recentMisses] its miss
     * count, [avoid] the items to skip; if every item is avoided, all items are candidates.
     */
    fun <T> pick(
        items: List<T>,
        memory: (T) -> Memory?,
        recentMisses: (T) -> Int,
        avoid: Collection<T>,
        now: Long,
    ): T? {
        // Avoided items are dropped, but if that leaves nothing, all items are used; only an empty
        // list returns null.
        val pool = items.filter { it !in avoid }.ifEmpty { items }
        if (pool.isEmpty()) return null
        val ws = pool.map { weight(memory(it), now, recentMisses(it)) }
        // Roulette pick over [0, sum): with weights 1 and 3, the first item wins a quarter of the
        // time.
        var pointer = random.nextDouble() * ws.sum()
        pool.forEachIndexed { i, item ->
            pointer -= ws[i]
            if (pointer <= 0.0) return item
        }
        // Reached only when rounding leaves the pointer just above zero.
        return pool.last()
    }
}
