package coffee.liz.rookery.puzzle

import kotlin.math.abs

/**
 * Exact NxN model for any size: each 1x1x1 sticker owns an axis-aligned position
 * vector in (-(n-1)..(n-1))^3 and a normal. A move is a set of positions rotating
 * by 90 degrees about an axis.
 */
class NxnCube(val n: Int) {
    /**
     * The cube size must be between 1 and 12.
     */
    init { require(n in 1..12) }

    /** Faces in the order of their sticker blocks. */
    enum class Face { U, R, F, D, L, B }

    // sticker s: index s in [face*n*n .. ), holds a color == its solved face id
    val stickers = IntArray(6 * n * n) { s -> s / (n * n) }

    // position of each sticker slot: sticker s's home position (its facelet's center offset)
    private val positions: Array<Point3>
    private val index: Map<Triple<Int, Int, Int>, Int>
    private val cache = HashMap<Triple<Int, Set<Int>, Int>, IntArray>() // axis,layers,quarters -> perm

    init {
        positions = Array(6 * n * n) { s -> slotPosition(s) }
        index = positions.withIndex().associate { (i, p) -> Triple(p.x, p.y, p.z) to i }
    }

    /**
     * A whole-cube rotation of a solved cube does not count as solved.
     */
    fun isSolved(): Boolean {
        for (f in 0..5) for (i in 0 until n * n)
            if (stickers[f * n * n + i] != f) return false
        return true
    }

    /**
     * The copy starts with an empty permutation cache.
     */
    fun copy(): NxnCube = NxnCube(n).also { System.arraycopy(stickers, 0, it.stickers, 0, stickers.size) }

    fun apply(alg: String): NxnCube {
        for (m in Notation.parse(alg, n)) turn(m)
        return this
    }

    fun turn(m: Move) {
        val perm = permutation(m.axis, m.layers, m.quarter)
        // This snapshot is needed because writing in place would overwrite colors that have not
        // moved yet.
        val old = stickers.copyOf()
        for (i in perm.indices) stickers[perm[i]] = old[i]
    }

    private class Point3(val x: Int, val y: Int, val z: Int)

    /** Position for sticker slot: face block, then row, then column within the face. */
    private fun slotPosition(slot: Int): Point3 {
        val face = slot / (n * n)
        val r = (slot % (n * n)) / n   // vertical index 0..n-1 , 0 = top row of that face
        val c = slot % n               // horizontal index 0..n-1 , 0 = left
        /**
         * Coordinates are doubled so cubie centres are integers; for n=3, h is -2, 0 or 2 and the
         * face plane is at ±3.
         */
        val h = 2 * c - (n - 1)        // -(n-1) .. n-1 along the face's horizontal axis
        val v = 2 * r - (n - 1)        // along the face's vertical axis (+ = down)
        // the coordinate along the face's normal is ±n
        return when (Face.entries[face]) {
            Face.U -> Point3(h, n, v)
            Face.D -> Point3(h, -n, -v)
            Face.F -> Point3(h, -v, n)
            Face.B -> Point3(-h, -v, -n)
            Face.R -> Point3(n, -v, -h)
            Face.L -> Point3(-n, -v, h)
        }
    }

    private fun permutation(axis: Int, layers: Set<Int>, quarter: Int): IntArray {
        val key = Triple(axis, layers, quarter)
        return cache.getOrPut(key) {
            val perm = IntArray(positions.size)
            for (i in positions.indices) {
                var p = positions[i]
                val v = when (axis) { 0 -> p.x; 1 -> p.y; else -> p.z }
                // A sticker sits at ±n, so clamping to ±(n-1) puts it in the outer layer. For n=3,
                // coord 2, 0 and -2 give layers 0, 1 and 2.
                val coord = v.coerceIn(-(n - 1), n - 1)
                // map coordinate to signed layer: coordinate = n-1-2*layer  (layers 0..n-1)
                val layer = (n - 1 - coord) / 2
                if (layers.contains(layer)) {
                    // A quarter of 4 turns the points fully round back to where they started.
                    repeat(quarter) { p = rotate(p, axis) }
                }
                // A 90-degree turn maps the slot lattice onto itself, so this lookup always finds
                // a slot.
                perm[i] = index.getValue(Triple(p.x, p.y, p.z))
            }
            perm
        }
    }

    private fun rotate(p: Point3, axis: Int): Point3 = when (axis) {
        0 -> Point3(p.x, p.z, -p.y)
        1 -> Point3(-p.z, p.y, p.x)
        else -> Point3(p.y, -p.x, p.z)
    }

    /** Home cubie of a sticker slot: its position clamped to the cubie grid. */
    fun cubieOf(slot: Int): Triple<Int, Int, Int> {
        val p = positions[slot]
        return Triple(p.x.coerceIn(-(n - 1), n - 1), p.y.coerceIn(-(n - 1), n - 1), p.z.coerceIn(-(n - 1), n - 1))
    }

    /**
     * Only the coordinate at ±n is nonzero, so the result is a unit axis vector.
     */
    fun normalOf(slot: Int): Triple<Int, Int, Int> {
        val p = positions[slot]
        return Triple(if (abs(p.x) == n) p.x / n else 0,
            if (abs(p.y) == n) p.y / n else 0,
            if (abs(p.z) == n) p.z / n else 0)
    }

    /** Facelet colors of one face: index 0..n*n-1, row-major. */
    fun face(f: Face): IntArray = stickers.copyOfRange(f.ordinal * n * n, (f.ordinal + 1) * n * n)
}
