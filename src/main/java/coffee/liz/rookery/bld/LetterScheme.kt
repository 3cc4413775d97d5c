package coffee.liz.rookery.bld

/**
 * The letter given to each position, per piece type.
 */
data class LetterScheme(
    val corners: String = SPEFFZ,
    val edges: String = SPEFFZ,
) {
    init {
        // Both strings need 24 letters, six faces of four, to match Cube3's position arrays.
        require(corners.length == 24 && edges.length == 24)
    }

    fun letter(
        type: PieceType,
        pos: Int,
    ): Char = (if (type == PieceType.CORNER) corners else edges)[pos]

    fun position(
        type: PieceType,
        letter: Char,
    ): Int? = (if (type == PieceType.CORNER) corners else edges).indexOf(letter.uppercaseChar()).takeIf { it >= 0 }

    companion object {
        /** Speffz: A to X in position order. */
        const val SPEFFZ = "ABCDEFGHIJKLMNOPQRSTUVWX"
    }
}
