/*
 * Builds and caches geometric twisty-puzzle models for the cube sizes, pyraminx and skewb. Each
 * model is made from face polygons, turning axes with cut offsets, and a parser that turns move
 * text into Turn lists. Cube moves are parsed by Notation.parse, while the pyraminx and skewb
 * split the text with tokens and match single-letter moves by regex. The skewb reuses the stickers
 * of a 1x1 cube as its faces.
 */
package coffee.liz.rookery.puzzle

import coffee.liz.rookery.model.Puzzle
import kotlin.math.sqrt

object Puzzles {

    /**
     * Keyed by puzzle; the value is null for puzzles with no model here.
     */
    private val cache = HashMap<Puzzle, TwistyPuzzle?>()

    /**
     * getOrPut treats a stored null as absent, so unsupported puzzles rerun the when on every call
     * and keep getting null.
     */
    fun of(p: Puzzle): TwistyPuzzle? =
        cache.getOrPut(p) {
            when (p) {
                // cubeSize is asserted non-null only for these six cube entries.
                Puzzle.CUBE2, Puzzle.CUBE3, Puzzle.CUBE4,
                Puzzle.CUBE5, Puzzle.CUBE6, Puzzle.CUBE7 -> cube(p.cubeSize!!)
                Puzzle.PYRAMINX -> pyraminx()
                Puzzle.SKEWB -> skewb()
                else -> null
            }
        }

    /** RGB sticker colours, one per face; the pyraminx has four faces, the others six. */
    fun colors(p: Puzzle): List<Long> = when (p) {
        Puzzle.PYRAMINX -> listOf(0x2DB84DL, 0xE02424L, 0x2266E0L, 0xFFD500L)
        else -> listOf(0xF4F4F4L, 0xE02424L, 0x2DB84DL, 0xFFD500L, 0xFF8A00L, 0x2266E0L)
    }

    // ── cubes ─────────────────────────────────────────────

    private fun tokens(alg: String): List<String> =
        alg.replace("(", " ").replace(")", " ").split(Regex("\\s+")).filter { it.isNotEmpty() }

    fun cube(n: Int): TwistyPuzzle {
        fun v(x: Int, y: Int, z: Int) = V3(x.toDouble(), y.toDouble(), z.toDouble())
        val faces = listOf(
            Polygon(listOf(v(-1, 1, -1), v(-1, 1, 1), v(1, 1, 1), v(1, 1, -1))),   // U
            Polygon(listOf(v(1, 1, 1), v(1, -1, 1), v(1, -1, -1), v(1, 1, -1))),   // R
            Polygon(listOf(v(-1, 1, 1), v(-1, -1, 1), v(1, -1, 1), v(1, 1, 1))),   // F
            Polygon(listOf(v(-1, -1, 1), v(-1, -1, -1), v(1, -1, -1), v(1, -1, 1))), // D
            Polygon(listOf(v(-1, 1, -1), v(-1, -1, -1), v(-1, -1, 1), v(-1, 1, 1))), // L
            Polygon(listOf(v(1, 1, -1), v(1, -1, -1), v(-1, -1, -1), v(-1, 1, -1)))  // B
        )
        // inner slice planes, evenly spaced across [-1, 1]
        val cuts = (1 until n).map { -1.0 + 2.0 * it / n }
        // For n=3 the cuts are -1/3 and 1/3, and for n=1 there are none, so only the outer faces
        // remain.
        val axes = listOf(
            Axis("x", v(1, 0, 0), cuts, 4),
            Axis("y", v(0, 1, 0), cuts, 4),
            Axis("z", v(0, 0, 1), cuts, 4)
        )
        // Parsed quarter counts are reduced mod 4, so 5 becomes 1; a negative count stays negative
        // under Kotlin's %.
        return TwistyPuzzle("${n}x$n", faces, axes) { alg ->
            Notation.parse(alg, n).map { Turn(it.axis, it.layers, it.quarter % 4) }
        }
    }

    // ── pyraminx ──────────────────────────────────────────

    fun pyraminx(): TwistyPuzzle {
        // r puts each base vertex on the unit sphere, since r² + (1/3)² = 8/9 + 1/9 = 1, the same
        // distance as the apex u.
        val r = 2 * sqrt(2.0) / 3.0
        val u = V3(0.0, 1.0, 0.0)
        val l = V3(-r * sqrt(3.0) / 2, -1.0 / 3.0, r / 2)
        val rr = V3(r * sqrt(3.0) / 2, -1.0 / 3.0, r / 2)
        val b = V3(0.0, -1.0 / 3.0, -r)
        // Each face is a triangle of three vertices, passed through oriented so that its normal
        // points away from the origin.
        val faces = listOf(oriented(u, l, rr), oriented(u, b, l), oriented(u, rr, b), oriented(l, b, rr))
        val cuts = listOf(1.0 / 9.0, 5.0 / 9.0)
        val axes = listOf(
            Axis("U", u, cuts, 3),
            Axis("L", l, cuts, 3),
            Axis("R", rr, cuts, 3),
            Axis("B", b, cuts, 3)
        )
        return TwistyPuzzle("pyraminx", faces, axes) { alg ->
            tokens(alg).map { t ->
                val m = Regex("^([ULRBulrb])(')?$").matchEntire(t)
                    ?: throw IllegalArgumentException("bad pyraminx move '$t'")
                // Case is folded to find the axis, so "l" and "L" both map to axis 1.
                val axis = "ULRB".indexOf(m.groupValues[1][0].uppercaseChar())
                // Lowercase letters turn only layer 0 and uppercase letters turn layers 0 and 1;
                // for example, "r'" gives axis 2, layers {0}, amount 2.
                Turn(axis, if (m.groupValues[1][0].isLowerCase()) setOf(0) else setOf(0, 1),
                    if (m.groupValues[2].isEmpty()) 1 else 2)
            }
        }
    }

    // ── skewb ─────────────────────────────────────────────

    private fun skewbCorner(k: Double, x: Int, y: Int, z: Int) = V3(x * k, y * k, z * k)

    fun skewb(): TwistyPuzzle {
        // A 1x1 cube has no inner cuts, so its stickers are the six whole faces.
        val cubeFaces = cube(1)
        // Scaling by 1/√3 gives each diagonal corner direction length 1, because 3·(1/3) = 1.
        val k = 1.0 / sqrt(3.0)
        val axes = listOf(
            Axis("R", skewbCorner(k, 1, -1, -1), listOf(0.0), 3),
            Axis("U", skewbCorner(k, -1, 1, -1), listOf(0.0), 3),
            Axis("L", skewbCorner(k, -1, -1, 1), listOf(0.0), 3),
            Axis("B", skewbCorner(k, -1, -1, -1), listOf(0.0), 3)
        )
        return TwistyPuzzle("skewb", faces(cubeFaces), axes) { alg ->
            tokens(alg).map { t ->
                val m = Regex("^([RULB])(')?$").matchEntire(t)
                    ?: throw IllegalArgumentException("bad skewb move '$t'")
                // Only uppercase letters match; for example, "B'" gives axis 3, layer {0}, amount
                // 2.
                Turn("RULB".indexOf(m.groupValues[1][0]), setOf(0),
                    if (m.groupValues[2].isEmpty()) 1 else 2)
            }
        }
    }

    private fun faces(p: TwistyPuzzle) = p.stickers

    // flips the winding if needed so the normal points away from the origin
    private fun oriented(a: V3, b: V3, c: V3): Polygon {
        val p = Polygon(listOf(a, b, c))
        // A positive dot product with the centroid keeps the given order; otherwise swapping b and
        // c reverses the winding.
        return if (p.normal.dot(p.centroid) > 0) p else Polygon(listOf(a, c, b))
    }
}
