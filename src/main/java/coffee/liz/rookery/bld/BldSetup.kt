package coffee.liz.rookery.bld

import coffee.liz.rookery.puzzle.NxnCube

/**
 * Everything needed to BLD a given scramble under one buffer set:
 * the canonical orientation of the cube, its solved colour state there, and
 * the letters.
 */
data class BldSetup(
    val rotation: String = "x2 y'",
    val scheme: LetterScheme = LetterScheme(),
    val cornerBuffer: Int = 0,
    val edgeBuffer: Int = 1,
) {
    /** Solved colours in the canonical orientation. */
    val solvedColors: IntArray by lazy { NxnCube(3).apply(rotation).stickers.copyOf() }

    fun buffer(type: PieceType): Int =
        if (type == PieceType.CORNER) cornerBuffer else edgeBuffer

    /**
     * The sticker state a scramble produces, turned into the canonical
     * orientation (same top and front centres as [solvedColors]), found by
     * trying the 24 whole-cube rotations.
     */
    fun stateOf(scramble: String): IntArray {
        val scrambled = NxnCube(3).apply(scramble)
        // Indices 4 and 22 are compared as the top and front centres, matching the orientation
        // that solvedColors was built in.
        val wantU = solvedColors[4]
        val wantF = solvedColors[22]
        for (r in WHOLE_CUBE_ROTATIONS) {
            // Each try rotates a fresh copy, so only one rotation is ever applied on top of the
            // scramble.
            val c = scrambled.copy().apply(r)
            if (c.stickers[4] == wantU && c.stickers[22] == wantF)
                return c.stickers.copyOf()
        }
        // Only reached when none of the 24 rotations matches both centres.
        error("no rotation puts colour $wantU on top and $wantF in front")
    }
}
