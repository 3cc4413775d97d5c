package coffee.liz.rookery.algs

import coffee.liz.rookery.puzzle.Notation
import coffee.liz.rookery.puzzle.NxnCube

/**
 * One training case: a named puzzle position together with the algorithms that solve it.
 *
 * @param set the alg set this case belongs to
 * @param name the case's name within its set
 * @param group the heading this case sorts under
 * @param probability the case's probability value
 * @param algs every valid alg; the first is the default for [state] and [setup]
 */
data class AlgCase(
    val set: String,
    val name: String,
    val group: String,
    val probability: Int,
    val algs: List<String>,
) {
    /** Key made of the set and the case name. */
    val id: String get() = "$set:$name"

    /**
     * The case as a cube state, recovered by applying the inverse of the alg to a solved cube.
     * The sticker colours are then renamed so that each face's centre colour becomes that
     * face's index.
     */
    fun state(alg: String = algs.first()): NxnCube {
        val c = NxnCube(3).apply(Notation.invert(clean(alg)))
        val rename = IntArray(6)
        for (f in 0 until 6) {
            // Sticker f*9+4 is the centre of face f's 3x3 grid. Mapping each centre colour to its
            // face index undoes any centre movement caused by slices or rotations in the alg.
            rename[c.stickers[f * 9 + 4]] = f
        }
        // Recolour every sticker with the same map, so colours read relative to the centres.
        for (i in c.stickers.indices) {
            c.stickers[i] = rename[c.stickers[i]]
        }
        return c
    }

    /** The pre-alg that sets this case up (the inverse of the alg). */
    fun setup(alg: String = algs.first()): String = Notation.invert(clean(alg))

    /**
     * For example, clean("(R U)  R'") gives "R U R'".
     */
    companion object {
        /** Strips parentheses and collapses whitespace to single spaces. */
        fun clean(alg: String): String = alg
            .replace("(", " ").replace(")", " ")
            .trim().replace(Regex("\\s+"), " ")
    }
}
