/*
 * Checks one round trip through Tracer on a scrambled state: trace the targets per piece type,
 * spell them as letters, execute them back to solved, and parse the letters into the same targets
 * again.
 */
package coffee.liz.rookery.bld

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TracerTest {
    private val setup = BldSetup()
    private val tracer = Tracer(setup)

    @Test
    fun traceGivesTheSchemeLettersThatSolveTheCube() {
        // A corner 3-cycle and an edge 3-cycle
        val state = setup.stateOf("R U R' D R U' R' D' M2 U M U2 M' U M2")
        val corners = tracer.trace(state, PieceType.CORNER)
        val edges = tracer.trace(state, PieceType.EDGE)
        // The edge cycle misses the buffer, so it is broken into and closed: four targets.
        assertEquals("SD", tracer.letters(corners))
        assertEquals("GKSG", tracer.letters(edges))
        // Executing the corner targets and then the edge targets must solve both piece types.
        val done = tracer.execute(tracer.execute(state, corners), edges)
        assertTrue(tracer.isSolved(done, PieceType.CORNER) && tracer.isSolved(done, PieceType.EDGE))
        assertNull(tracer.firstMistake(state, corners, PieceType.CORNER))
        // The memo read back through the scheme gives the same targets; a wrong letter is the first mistake.
        assertEquals(corners, tracer.parse(tracer.letters(corners), PieceType.CORNER).first)
        val wrong = tracer.parse(tracer.letters(corners).reversed(), PieceType.CORNER).first
        // Reversing "SD" gives "DS", whose very first target is already wrong, so the mistake is
        // found at index 0.
        assertEquals(0, tracer.firstMistake(state, wrong, PieceType.CORNER)!!.index)
    }
}
