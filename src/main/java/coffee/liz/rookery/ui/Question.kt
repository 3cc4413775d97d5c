/*
 * Groups a state array, a piece type and two integer positions; the properties cannot be
 * reassigned, but the array contents can still change.
 */
package coffee.liz.rookery.ui

import coffee.liz.rookery.bld.PieceType

class Question(val state: IntArray, val type: PieceType, val home: Int, val where: Int)
