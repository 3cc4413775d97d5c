package coffee.liz.rookery.bt

/**
 * Converts a [CubeState] to a 54-character Kociemba facelet string
 * ("URFDLB" order).
 */
object GanFacelets {

    // Facelet indices (0..53) of the three stickers of each corner position.
    private val CORNER_FACELET_MAP = arrayOf(
        intArrayOf(8, 9, 20), intArrayOf(6, 18, 38), intArrayOf(0, 36, 47),
        intArrayOf(2, 45, 11), intArrayOf(29, 26, 15), intArrayOf(27, 44, 24),
        intArrayOf(33, 53, 42), intArrayOf(35, 17, 51),
    )
    private val EDGE_FACELET_MAP = arrayOf(
        intArrayOf(5, 10), intArrayOf(7, 19), intArrayOf(3, 37), intArrayOf(1, 46),
        intArrayOf(32, 16), intArrayOf(28, 25), intArrayOf(30, 43), intArrayOf(34, 52),
        intArrayOf(23, 12), intArrayOf(21, 41), intArrayOf(50, 39), intArrayOf(48, 14),
    )

    private const val FACES = "URFDLB"

    fun toKociemba(s: CubeState): String {
        // Starts from solved colours, and the centres (index 4 of each face) are never
        // overwritten. The face is index / 9, so facelet 20 is F.
        val f = CharArray(54) { FACES[it / 9] }
        for (i in 0 until 8) {
            for (p in 0 until 3) {
                // co[i] rotates which sticker slot of position i takes the p-th colour of piece
                // cp[i].
                f[CORNER_FACELET_MAP[i][(p + s.co[i]) % 3]] = FACES[CORNER_FACELET_MAP[s.cp[i]][p] / 9]
            }
        }
        for (i in 0 until 12) {
            for (p in 0 until 2) {
                f[EDGE_FACELET_MAP[i][(p + s.eo[i]) % 2]] = FACES[EDGE_FACELET_MAP[s.ep[i]][p] / 9]
            }
        }
        return f.concatToString()
    }

    /** Derive the last corner and edge from the permutation and orientation sums of the others. */
    fun complete(cp7: List<Int>, co7: List<Int>, ep11: List<Int>, eo11: List<Int>): CubeState {
        // Corner ids 0..7 sum to 28 and edge ids 0..11 sum to 66, so the difference gives the
        // missing id.
        val cp = cp7 + (28 - cp7.sum())
        // Orientations must total 0 mod 3. For example, a sum of 4 gives a last twist of 2.
        val co = co7 + ((3 - co7.sum() % 3) % 3)
        val ep = ep11 + (66 - ep11.sum())
        val eo = eo11 + ((2 - eo11.sum() % 2) % 2)
        return CubeState(cp, co, ep, eo)
    }

    const val SOLVED = "UUUUUUUUURRRRRRRRRFFFFFFFFFDDDDDDDDDLLLLLLLLLBBBBBBBBB"
}
