package coffee.liz.rookery.ui

/** Spritesheet cells (col, row) for each animation on an 8×4 grid.
 *  The eight walking directions loop over two frames; IDLE is a single frame. */
enum class PenguinAnim(vararg cells: Pair<Int, Int>) {
    IDLE(3 to 3), ALERT(7 to 3), PECK(5 to 0, 6 to 0, 7 to 0),
    TIRED(3 to 2), SLEEP(2 to 0, 2 to 1),
    N(1 to 2, 1 to 3), NE(0 to 2, 0 to 3), E(3 to 0, 3 to 1), SE(5 to 1, 5 to 2),
    S(6 to 3, 7 to 2), SW(5 to 3, 6 to 1), W(4 to 2, 4 to 3), NW(1 to 0, 1 to 1);
    /**
     * Frames keep the listed cell order; single-cell entries yield one-frame lists, while PECK has
     * three.
     */
    val frames = cells.toList()
}
