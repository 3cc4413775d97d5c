package coffee.liz.rookery.bld

import coffee.liz.rookery.puzzle.NxnCube

/**
 * The 3x3 layout through the puzzle geometry: letter positions, the slots they
 * sit on, and the pieces those slots belong to.
 */
object Cube3 {
    private val geo = NxnCube(3)

    // URFDLB face ids.
    private const val U = 0
    private const val R = 1
    private const val F = 2
    private const val D = 3
    private const val L = 4
    private const val B = 5

    /**
     * Maps each block of four letter positions to a face id: pos / 4 picks the face and pos % 4
     * picks the cell. For example, pos 9 is on F at cell (0, 2).
     */
    private val speffzFaces = intArrayOf(U, L, F, R, B, D)

    private val cornerCells =
        listOf(0 to 0, 0 to 2, 2 to 2, 2 to 0) // UL, UR, DR, DL
    private val edgeCells =
        listOf(0 to 1, 1 to 2, 2 to 1, 1 to 0) // U, R, D, L

    private fun slot(
        face: Int,
        cell: Pair<Int, Int>,
    ): Int = face * 9 + cell.first * 3 + cell.second

    // Letter position → slot: four positions per face, faces in Speffz order
    // (U, L, F, R, B, D), the same for corners and edges.
    val positions: Map<PieceType, IntArray> =
        mapOf(
            PieceType.CORNER to IntArray(24) { pos -> slot(speffzFaces[pos / 4], cornerCells[pos % 4]) },
            PieceType.EDGE to IntArray(24) { pos -> slot(speffzFaces[pos / 4], edgeCells[pos % 4]) },
        )

    fun slotOf(
        type: PieceType,
        pos: Int,
    ): Int = positions.getValue(type)[pos]

    /**
     * Null when the slot holds no letter of this type, such as a centre or the other type's
     * sticker.
     */
    fun positionOf(
        type: PieceType,
        slot: Int,
    ): Int? = positions.getValue(type).indexOf(slot).takeIf { it >= 0 }

    /**
     * For each position, the positions on the same cubie, the position itself
     * first: two for an edge, three for a corner.
     */
    private val pieceCache: Map<PieceType, Array<IntArray>> =
        PieceType.entries.associateWith { type ->
            val slots = positions.getValue(type)
            Array(24) { pos ->
                val cubie = geo.cubieOf(slots[pos])
                // Scans all 24 positions of this type, so a sticker counts as a mate only if it
                // also has a letter.
                val mates = (0 until 24).filter { geo.cubieOf(slots[it]) == cubie }
                if (type == PieceType.EDGE) {
                    intArrayOf(pos, mates.first { it != pos })
                } else {
                    val others = mates.filter { it != pos }
                    // Order the other two stickers by the handedness of the
                    // first two normals against the cubie's position.
                    val n0 = geo.normalOf(slots[pos])
                    val n1 = geo.normalOf(slots[others[0]])
                    val cross =
                        Triple(
                            n0.second * n1.third - n0.third * n1.second,
                            n0.third * n1.first - n0.first * n1.third,
                            n0.first * n1.second - n0.second * n1.first,
                        )
                    // The sign of (n0 × n1) · cubie fixes the order of the other two stickers,
                    // whatever order filter returned them in.
                    val spin = cross.first * cubie.first + cross.second * cubie.second + cross.third * cubie.third
                    if (spin < 0) intArrayOf(pos, others[0], others[1]) else intArrayOf(pos, others[1], others[0])
                }
            }
        }

    /**
     * The piece at [pos], as the positions of its stickers, [pos] first; a
     * corner's other two follow in a fixed rotational order.
     */
    fun pieceFrom(
        type: PieceType,
        pos: Int,
    ): IntArray = pieceCache.getValue(type)[pos]

    /**
     * A viewing corner for [slot]'s cubie: each nonzero coordinate of the
     * cubie gives its sign, and [prefer] fills the components that are zero.
     */
    fun viewCorner(
        slot: Int,
        prefer: Triple<Int, Int, Int> = Triple(1, 1, 1),
    ): Triple<Int, Int, Int> {
        val c = geo.cubieOf(slot)
        fun pick(
            v: Int,
            keep: Int,
        ) = when {
            // Only the sign of each coordinate is kept, so the result is always a unit corner.
            v > 0 -> 1
            v < 0 -> -1
            else -> keep
        }
        return Triple(pick(c.first, prefer.first), pick(c.second, prefer.second), pick(c.third, prefer.third))
    }

    /**
     * Of the eight cube corners, the one that the most of [slots] face
     * towards; ties go to a positive second, then third, then first component.
     */
    fun bestView(slots: List<Int>): Triple<Int, Int, Int> {
        val corners = listOf(1, -1).flatMap { x -> listOf(1, -1).flatMap { y -> listOf(1, -1).map { z -> Triple(x, y, z) } } }
        // Tie bits add at most 7, so the facing count (times 8) always wins. For example, two
        // facing slots at (1, 1, -1) score 16 + 4 + 1 = 21.
        return corners.maxBy { c -> slots.count { s -> with(geo.normalOf(s)) { first * c.first + second * c.second + third * c.third > 0 } } * 8 + (if (c.second > 0) 4 else 0) + (if (c.third > 0) 2 else 0) + (if (c.first > 0) 1 else 0) }
    }

    /** A piece's number: the lowest of its two or three positions. */
    fun pieceId(
        type: PieceType,
        pos: Int,
    ): Int = pieceFrom(type, pos).min()

    /**
     * A piece's name: the faces its stickers are on, ordered U, D, F, B, R, L.
     */
    fun pieceName(
        type: PieceType,
        pos: Int,
    ): String {
        // Indexed by face id (U=0 … B=5), so slot / 9 gives the face letter.
        val names = "URFDLB"
        val order = "UDFBRL"
        return pieceFrom(type, pos)
            .map { names[slotOf(type, it) / 9] }
            .sortedBy { order.indexOf(it) }
            .joinToString("")
    }

    /** The name of its piece, this letter's sticker first — the sticker label. */
    fun stickerName(
        type: PieceType,
        pos: Int,
    ): String {
        val names = "URFDLB"
        val own = names[slotOf(type, pos) / 9]
        // Each sticker of a piece lies on a different face, so this removes exactly one letter.
        val others = pieceName(type, pos).filter { it != own }
        return "$own$others"
    }
}
