package coffee.liz.rookery.ui

import coffee.liz.rookery.bld.Cube3
import coffee.liz.rookery.bld.LetterScheme
import coffee.liz.rookery.bld.PieceType

// Finds which piece type and position a sticker slot belongs to, trying corners before edges.
private fun target(slot: Int): Pair<PieceType, Int>? {
    Cube3.positionOf(PieceType.CORNER, slot)?.let { return PieceType.CORNER to it }
    Cube3.positionOf(PieceType.EDGE, slot)?.let { return PieceType.EDGE to it }
    return null
}

// Gives the letter to the position; a position that already held it receives the old letter instead.
private fun assign(s: LetterScheme, type: PieceType, pos: Int, letter: Char): LetterScheme {
    val arr = (if (type == PieceType.CORNER) s.corners else s.edges).toCharArray()
    val previous = arr[pos]
    val dup = arr.indexOf(letter)
    if (dup >= 0) arr[dup] = previous
    arr[pos] = letter
    return if (type == PieceType.CORNER) s.copy(corners = arr.concatToString())
    else s.copy(edges = arr.concatToString())
}
