package coffee.liz.rookery.srs

import kotlin.math.pow

/** Memory state of one reviewed item. */
data class Memory(
    val stability: Double,    // days until retrievability drops to ~90%
    val difficulty: Double,   // [1,10]; higher = harder to retain
    val lastReview: Long,
    val reps: Int,
    val lapses: Int,
) {
    /** Probability of recall at [now], under FSRS's forgetting curve with factor 9. */
    fun retrievability(now: Long): Double {
        // A clock earlier than the last review counts as zero days, keeping retrievability at most
        // 1.
        val days = ((now - lastReview) / DAY_MS).coerceAtLeast(0.0)
        // At days equal to stability: 1 / (1 + 1/9) = 0.9.
        return (1 + days / (9 * stability)).pow(-1.0)
    }

    companion object { const val DAY_MS = 24.0 * 60 * 60 * 1000 }
}
