/*
 * Parses WCA-style move strings for an n×n cube into Move values, and inverts algorithms as text.
 * parse strips parentheses, splits on whitespace and hands each token to parseMove. parseMove maps
 * the face letter to an axis and a set of layer indices counted from the positive side of that
 * axis, plus a quarter count from 1 to 4.
 */
package coffee.liz.rookery.puzzle

/** WCA notation for any NxN cube: R U R' U' R2, 3Rw, 3R2' */
object Notation {

    /**
     * Groups: layer prefix, letter, optional w, turn count, optional prime.
     */
    private val token = Regex("^(\\d*)([URFDLBurfdlbxyzMES])(w?)(\\d*)('?)$")

    fun parse(alg: String, n: Int): List<Move> {
        return alg.replace("(", " ").replace(")", " ")
            .split(Regex("\\s+")).filter { it.isNotEmpty() }
            .map { parseMove(it, n) ?: throw IllegalArgumentException("bad move '$it' for ${n}x$n") }
    }

    fun parseMove(t: String, n: Int): Move? {
        val m = token.matchEntire(t) ?: return null
        val (pre, letterRaw, w, post, prime) = m.destructured
        var turns = if (post.isEmpty()) 1 else post.toInt()
        if (prime.isNotEmpty()) turns = -turns
        val all = (0 until n).toSet()

        val inner = letterRaw[0].isLowerCase() && letterRaw.uppercase()[0] !in "XYZ"
        val face = letterRaw.uppercase()[0]
        val depth: IntRange = when {
            face in "XYZ" -> 0 until n
            face in "MES" -> {
                if (n % 2 == 1 && n > 1) { val mid = n / 2; mid..mid } else return null
            }
            // Wide or lowercase moves take the outer 2 layers, or the prefix count; for example,
            // 3Rw gives depth 0..2.
            w.isNotEmpty() || inner -> 0 until (if (pre.isEmpty()) 2 else pre.toInt())
            // A prefix alone turns only that one slice, so 3R turns depth 2.
            pre.isNotEmpty() -> (pre.toInt() - 1)..(pre.toInt() - 1)
            else -> 0..0
        }
        // Depths past the last layer are rejected with null.
        if (depth.last >= n) return null
        val (axis, negDepth) = when (face) {
            'L', 'M' -> 0 to true
            'R', 'X' -> 0 to false
            'D', 'E' -> 1 to true
            'U', 'Y' -> 1 to false
            'B' -> 2 to true
            'F', 'S', 'Z' -> 2 to false
            else -> return null
        }
        // whole-cube rotations move every layer
        val layers = if (face in "XYZ") all else depth.map { if (negDepth) n - 1 - it else it }.toSet()
        // faces on the negative side of their axis turn the opposite way about it
        val q = ((if (negDepth) -turns else turns) % 4 + 4) % 4
        // For example, L' gives turns -1, which is negated to 1, so q=1 about axis 0 on layer n-1;
        // R4 gives q=0, which is stored as 4.
        return Move(axis, layers, if (q == 0) 4 else q)
    }

    fun invert(alg: String): String =
        alg.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.reversed()
            .joinToString(" ") { t ->
                when {
                    // A half turn is its own inverse, so only the prime is dropped.
                    t.endsWith("2'") -> t.dropLast(1)
                    t.endsWith("2") -> t
                    t.endsWith("'") -> t.dropLast(1)
                    else -> "$t'"
                }
            }
}
