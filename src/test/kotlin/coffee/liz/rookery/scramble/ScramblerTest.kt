/*
 * Checks the scramble generator and the 3x3 solver. Every event must get a non-blank scramble. FTO
 * scrambles may use only its eight face names and must never turn the same face twice in a row. A
 * solution found for a scrambled cube must bring it back to solved.
 */
package coffee.liz.rookery.scramble

import coffee.liz.rookery.model.Event
import coffee.liz.rookery.puzzle.Cube3x3
import coffee.liz.rookery.puzzle.NxnCube
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ScramblerTest {
    private val scrambler = TnoodleScrambler()

    @Test
    fun everyEventGetsAScramble() {
        for (e in Event.entries) assertTrue(scrambler.next(e).isNotBlank(), "no scramble for $e")
        val fto = scrambler.next(Event.FTO).split(" ")
        assertTrue(fto.all { it.removeSuffix("'") in setOf("U", "F", "R", "L", "B", "D", "BR", "BL") })
        // zipWithNext pairs each move with the next one. Stripping the prime first means U
        // followed by U' also counts as a repeat.
        assertTrue(fto.zipWithNext().none { (a, b) -> a.removeSuffix("'") == b.removeSuffix("'") })
        assertNull(scrambler.previewSvg(Event.FTO, fto.joinToString(" ")))
    }

    @Test
    fun min2phaseSolvesAScrambledCube() {
        val scramble = scrambler.next(Event.E333)
        val solution = scrambler.solve3x3(Cube3x3.facelets(NxnCube(3).apply(scramble)))!!
        assertTrue(NxnCube(3).apply(scramble).apply(solution).isSolved())
        // An already solved cube must give the empty solution, not null.
        assertEquals("", scrambler.solve3x3(Cube3x3.facelets(NxnCube(3))))
    }
}
