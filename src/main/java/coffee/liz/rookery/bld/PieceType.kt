package coffee.liz.rookery.bld

/** The kinds of piece a letter can name. */
enum class PieceType {
    /**
     * Cube3 builds tables for every entry, so each entry needs a positions array there.
     */
    CORNER,
    EDGE,
}
