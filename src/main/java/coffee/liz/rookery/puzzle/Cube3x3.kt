package coffee.liz.rookery.puzzle

/** Helpers for a 3×3 cube on top of the NxN engine. */
object Cube3x3 {
    private const val FACES = "URFDLB" // facelet order

    /** Solved facelet string. */
    const val SOLVED = "UUUUUUUUURRRRRRRRRFFFFFFFFFDDDDDDDDDLLLLLLLLLBBBBBBBBB"

    /** The cube as a 54-char facelet string. */
    fun facelets(c: NxnCube): String = buildString(54) {
        for (s in c.stickers) append(FACES[s])
    }

    /**
     * Rewrites a scramble as plain face turns for a smart cube: rotations
     * (x/y/z) only update the tracked orientation, each face turn is named
     * by the centre currently in that position, and a wide turn becomes the
     * opposite face turn plus a rotation.
     */
    fun faceTurns(scramble: String): List<String> {
        val orient = NxnCube(3)
        val out = ArrayList<String>()
        // Only single face turns with optional w, 2 or ', and x/y/z rotations are accepted;
        // anything else throws.
        val re = Regex("^([URFDLB])(w?)([2']?)$|^([xyz])([2']?)$")
        for (t in scramble.split(Regex("\\s+")).filter { it.isNotEmpty() }) {
            val m = re.matchEntire(t) ?: throw IllegalArgumentException("can't follow move '$t' on a smart cube")
            // Rotations emit no turn and only change the tracked orientation.
            if (m.groupValues[4].isNotEmpty()) { orient.apply(t); continue }
            val face = FACES.indexOf(m.groupValues[1])
            val suffix = m.groupValues[3]
            if (m.groupValues[2].isEmpty()) {
                // Index face × 9 + 4 is that face's centre sticker, which names the face now in
                // that position.
                out += FACES[orient.stickers[face * 9 + 4]] + suffix
                continue
            }
            // Wide turn: turn the opposite face instead, then rotate the
            // tracked orientation to match (x for L/R, y for U/D, z for F/B).
            val opposite = (face + 3) % 6
            out += FACES[orient.stickers[opposite * 9 + 4]] + suffix
            val (axis, flip) = when (FACES[face]) {
                'R' -> "x" to false; 'L' -> "x" to true
                'U' -> "y" to false; 'D' -> "y" to true
                'F' -> "z" to false; else -> "z" to true
            }
            // For L, D and B the rotation runs the other way, so '' and ' swap while 2 stays.
            val sfx = if (!flip) suffix else when (suffix) { "" -> "'"; "'" -> ""; else -> "2" }
            orient.apply(axis + sfx)
        }
        return out
    }
}
