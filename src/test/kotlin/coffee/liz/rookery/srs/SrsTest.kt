/*
 * Checks three things: how answers become grades, how replayed reviews build stability, reps and
 * lapses, and how the drill picker weighs items by their misses.
 */
package coffee.liz.rookery.srs

import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SrsTest {
    @Test
    fun gradesUpdateMemoryAndPicksFavourMisses() {
        assertEquals(listOf(Grade.AGAIN, Grade.EASY, Grade.GOOD, Grade.HARD),
            listOf(gradeAnswer(false, 100), gradeAnswer(true, 1250), gradeAnswer(true, 2500), gradeAnswer(true, 2501)))
        val day = Memory.DAY_MS.toLong()
        val good = Fsrs.replay(listOf(Review("AB", 0, Grade.GOOD), Review("AB", day, Grade.GOOD)))!!
        // This replay holds one miss and one hit, so it must report one lapse and end less stable
        // than two hits a day apart.
        val missed = Fsrs.replay(listOf(Review("AB", day, Grade.AGAIN), Review("AB", 0, Grade.GOOD)))!!
        assertTrue(good.stability > missed.stability)
        assertEquals(1, missed.lapses)
        assertEquals(2, good.reps)
        // A just-reviewed item with no misses against an item missed three times: the missed one wins almost always.
        val picker = DrillPicker(Random(7))
        // Random(7) fixes the seed, so the 200 picks come out the same on every run.
        val picks = List(200) {
            picker.pick(listOf("AB", "CD"), { if (it == "AB") good else missed }, { if (it == "CD") 3 else 0 }, emptyList(), day)
        }
        assertTrue(picks.count { it == "CD" } > 150)
        // Neither item has memory or misses here, and CD is given in the fourth argument. The pick
        // must then be AB.
        assertEquals("AB", picker.pick(listOf("AB", "CD"), { null }, { 0 }, listOf("CD"), day))
    }
}
