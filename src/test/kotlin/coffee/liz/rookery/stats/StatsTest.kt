/*
 * Checks the average rules and the personal-best rule. An average drops its best and worst
 * results. One DNF is dropped as the worst, but a second DNF makes the whole average a DNF. A mean
 * drops nothing. A personal best counts only when it is strictly better and not a DNF.
 */
package coffee.liz.rookery.stats

import kotlin.test.Test
import kotlin.test.assertEquals

class StatsTest {
    /**
     * A DNF is Long.MAX_VALUE, so it sorts after every real time.
     */
    private val dnf = Long.MAX_VALUE

    @Test
    fun averagesTrimTheEndsAndOneDnfOnly() {
        // 1000 and 9000 are dropped, which leaves (2000 + 3000 + 4000) / 3 = 3000.
        assertEquals(3000, Averages.average(listOf(1000, 2000, 3000, 4000, 9000)))
        // One DNF is trimmed as the slowest result; a second one is inside the average.
        assertEquals(3000, Averages.average(listOf(1000, 2000, 3000, 4000, dnf)))
        assertEquals(dnf, Averages.average(listOf(1000, 2000, 3000, dnf, dnf)))
        // A mean trims nothing, so any DNF makes it a DNF.
        assertEquals(dnf, Averages.mean(listOf(1000, 2000, dnf)))
        // The number trimmed from each end grows with the count: 4 results trim none, 5 and 12
        // trim one, 50 trim three and 100 trim five.
        assertEquals(listOf(0, 1, 1, 3, 5), listOf(4, 5, 12, 50, 100).map(Averages::trim))
    }

    @Test
    fun personalBestsAreStrictlyBetter() {
        val before = StatSummary.of(listOf(5000, 4000, 6000, 7000, 5000))
        val after = StatSummary.of(listOf(5000, 4000, 6000, 7000, 5000, 3000))
        val pbs = newPersonalBests(before, after)
        // Adding 3000 makes a new single. It also makes a new ao5: the last five, 4000 6000 7000
        // 5000 3000, trim to a mean of 5000, under the earlier 5333.
        assertEquals(listOf(StatKind.SINGLE, StatKind.AO5), pbs.map { it.kind })
        // The record holds the new time and the best it beat.
        assertEquals(PersonalBest(StatKind.SINGLE, 3000, 4000), pbs[0])
        // Equal to the best is no record, and a DNF never is.
        assertEquals(emptyList(), newPersonalBests(after, StatSummary.of(listOf(3000))))
        assertEquals(emptyList(), newPersonalBests(after, StatSummary.of(listOf(5000, 4000, 6000, 7000, 5000, 3000, dnf))))
    }
}
