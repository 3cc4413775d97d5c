/*
 * Holds the collection names as compile-time string constants for the store code to share.
 */
package coffee.liz.rookery.store

/**
 * Collection names.
 */
object Coll {
    const val SESSION = "session"
    const val SOLVE = "solve"
    const val PAIR = "pair"
    /**
     * The stored value is the shortened "pairHist" and does not follow the constant's own name.
     */
    const val PAIR_HISTORY = "pairHist"
    const val MEMO = "memo"
    const val DEVICE = "device"
    const val PREFS = "prefs"
    const val REVIEW = "review"
    const val ALG = "alg"
}
