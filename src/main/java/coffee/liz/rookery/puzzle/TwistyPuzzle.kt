package coffee.liz.rookery.puzzle

import kotlin.math.PI

/**
 * A puzzle's shape and its moves. The faces are cut along every axis into stickers, and turns are
 * worked out by rotating sticker centroids.
 */
class TwistyPuzzle(
  val name: String,
  faces: List<Polygon>,
  val axes: List<Axis>,
  private val notation: (String) -> List<Turn>,
) {
  /** Every sticker, and the face of the shape it sits on. */
  val stickers: List<Polygon>
  val stickerFace: IntArray
  val faceCount = faces.size

  /** For each axis and sticker: which slab of that axis it sits in. */
  private val slab: Array<IntArray>

  /**
   * Permutations are cached per Turn, which works because a data class compares by value.
   */
  private val perms = HashMap<Turn, IntArray>()

  init {
    val out = ArrayList<Polygon>()
    val faceOf = ArrayList<Int>()
    for ((fi, face) in faces.withIndex()) {
      var parts = listOf(face)
      for (axis in axes) {
        // Each cut splits every part by the plane at offset c along the axis normal. Halves that
        // come back as null are dropped.
        for (c in axis.cuts) parts = parts.flatMap { it.split(axis.normal, c).toList().filterNotNull() }
      }
      out += parts
      repeat(parts.size) { faceOf += fi }
    }
    stickers = out
    stickerFace = faceOf.toIntArray()
    slab = Array(axes.size) { a -> IntArray(stickers.size) { i -> axes[a].slabOf(stickers[i].centroid) } }
  }

  /** Which slab of [axis] a sticker sits in. */
  fun slabOf(axis: Int, sticker: Int) = slab[axis][sticker]

  /**
   * Where each sticker ends up after [t], by index. Works by rotating centroids and finding the
   * sticker each one lands on; a sticker that lands on none is an error.
   */
  fun permutation(t: Turn): IntArray = perms.getOrPut(t) {
    val axis = axes[t.axis]
    // Each unit of amount is 1/order of a full turn, with the sign negated. For example, order 4
    // with amount 1 gives -π/2.
    val angle = -2 * PI * t.amount / axis.order
    IntArray(stickers.size) { i ->
      if (slab[t.axis][i] !in t.layers) {
        i
      } else {
        val target = stickers[i].centroid.rotate(axis.normal, angle)
        var best = -1
        var bestD = Double.MAX_VALUE
        for (j in stickers.indices) {
          val d = (stickers[j].centroid - target).length
          if (d < bestD) {
            bestD = d
            best = j
          }
        }
        // A landing point more than 1e-6 from every centroid means the turn doesn't fit the cut
        // geometry.
        check(bestD < 1e-6) { "$name: turn $t doesn't map sticker $i onto a sticker (off by $bestD)" }
        best
      }
    }
  }

  /** An algorithm in this puzzle's own notation. */
  fun parse(alg: String): List<Turn> = notation(alg)

  /**
   * The array is copied so that states never share it with [stickerFace].
   */
  fun solved() = PuzzleState(this, stickerFace.copyOf())
}
