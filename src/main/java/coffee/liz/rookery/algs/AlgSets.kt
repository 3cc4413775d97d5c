package coffee.liz.rookery.algs

import coffee.liz.rookery.puzzle.NxnCube

object AlgSets {
  /** Names of the algorithm sets. */
  val names: List<String> get() = ALG_DATA.keys.toList()

  fun cases(set: String): List<AlgCase> = ALG_DATA[set] ?: emptyList()

  /**
   * Ids carry their set name before ':'; an id without ':' is looked up as a set name itself.
   */
  fun find(id: String): AlgCase? = cases(id.substringBefore(':')).firstOrNull { it.id == id }

  /**
   * Plan-view projection of a cube: a 5x5 grid indexed [row][col]. The middle 3x3 holds the
   * first face's stickers; the border rows and columns hold the adjacent side stickers.
   * Cells with no sticker (the corners) are -1.
   */
  fun plan(c: NxnCube): Array<IntArray> {
    val u = c.stickers
    val m = Array(5) { IntArray(5) { -1 } }
    for (r in 0..2) for (col in 0..2) m[r + 1][col + 1] = u[r * 3 + col]
    for (col in 0..2) {
      m[4][col + 1] = u[18 + col]
      // The top border reads u[45..47] in reverse, so column 0 takes u[47].
      m[0][col + 1] = u[45 + (2 - col)]
    }
    for (row in 0..2) {
      m[row + 1][4] = u[9 + (2 - row)]
      m[row + 1][0] = u[36 + row]
    }
    return m
  }
}
