package coffee.liz.rookery.puzzle

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A sticker-ID state flattened to slots: index = face × n×n +
 * row × n + col, face order U 0 / R 1 / F 2 / D 3 / L 4 / B 5. The layout is
 * derived from the polygons' centroids rather than a per-shape table.
 */
class CubeMapping(val puzzle: TwistyPuzzle, val n: Int) {
    /** Slot of each sticker ID. */
    val slotOf: IntArray = IntArray(puzzle.stickers.size) { slotFor(puzzle.stickers[it].centroid) }

    /** Sticker ID at each slot (the inverse of [slotOf]). */
    private val stickerOf: IntArray =
        IntArray(6 * n * n).also { inv -> slotOf.forEachIndexed { i, s -> inv[s] = i } }

    /** Sticker ID at a slot index. */
    fun stickerOfSlot(slot: Int): Int = stickerOf[slot]

    /** slotColors (colour per slot, see [slotOf]) → a sticker-ID PuzzleState. */
    fun state(slotColors: IntArray) =
        PuzzleState(puzzle, IntArray(puzzle.stickers.size) { f -> slotColors[slotOf[f]] })

    /**
     * Centroids must lie on a cube face at ±1 within 1e-6; any centroid matching none of the first
     * five checks counts as B.
     */
    private fun slotFor(c: V3): Int {
        // face + grid position: (row, col) as seen on that face
        val (face, row, col) = when {
            abs(c.y - 1) < 1e-6 -> Triple(0, slotIndex(c.z), slotIndex(c.x))
            abs(c.x - 1) < 1e-6 -> Triple(1, slotIndex(-c.y), slotIndex(-c.z))
            abs(c.z - 1) < 1e-6 -> Triple(2, slotIndex(-c.y), slotIndex(c.x))
            abs(c.y + 1) < 1e-6 -> Triple(3, slotIndex(-c.z), slotIndex(c.x))
            abs(c.x + 1) < 1e-6 -> Triple(4, slotIndex(-c.y), slotIndex(c.z))
            else -> Triple(5, slotIndex(-c.y), slotIndex(-c.x))
        }
        // For n = 3, F row 1 col 2 gives 2 × 9 + 1 × 3 + 2 = 23.
        return face * n * n + row * n + col
    }

    // axis coordinate in [-1, 1] to slot 0..n-1, rounded and clamped
    private fun slotIndex(v: Double): Int =
        ((v * n + (n - 1)) / 2.0).roundToInt().coerceIn(0, n - 1)
}
