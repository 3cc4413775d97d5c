/*
 * Turns graded reviews into a Memory. first seeds stability and difficulty from the first grade.
 * next updates both, using the recall probability at the moment of review. replay sorts reviews by
 * time and chains these calls.
 */
package coffee.liz.rookery.srs

import kotlin.math.exp
import kotlin.math.pow

/** FSRS memory model: updates stability and difficulty from graded reviews. */
object Fsrs {
    // default weights
    private val w = doubleArrayOf(
        0.4872, 1.4003, 3.7145, 13.8206, 5.1618, 1.2298, 0.8975, 0.0310,
        1.6474, 0.1367, 1.0461, 2.1072, 0.0793, 0.3246, 1.5870, 0.2272, 2.8755
    )

    /**
     * g.value - 3 centres on GOOD: GOOD gives 5.1618, AGAIN gives 5.1618 + 2*1.2298 = 7.6214, and
     * EASY gives 3.932.
     */
    private fun initDifficulty(g: Grade) = (w[4] - (g.value - 3) * w[5]).coerceIn(1.0, 10.0)

    private fun initStability(g: Grade) = w[g.value - 1]  // 1-based Grade value → 0-based weight

    fun first(r: Review) =
        Memory(initStability(r.grade), initDifficulty(r.grade), r.at, 1, if (r.grade == Grade.AGAIN) 1 else 0)

    /** Apply one review to a memory state. */
    fun next(m: Memory, r: Review): Memory {
        val ret = m.retrievability(r.at)
        val d = (m.difficulty - w[6] * (r.grade.value - 3)).let { // mean reversion toward D(Good)
            (w[7] * initDifficulty(Grade.GOOD) + (1 - w[7]) * it).coerceIn(1.0, 10.0)
        }
        // A lapse can only shrink stability, because it is capped at the old value. Other grades
        // multiply it by at least 1, since 11 - d is at least 1 and ret is at most 1.
        val s = if (r.grade == Grade.AGAIN) {
            (w[11] * d.pow(-w[12]) * ((m.stability + 1).pow(w[13]) - 1)
                    * exp(w[14] * (1 - ret))).coerceAtMost(m.stability)
        } else {
            m.stability * (1 + exp(w[8]) * (11 - d) * m.stability.pow(-w[9])
                    * (exp(w[10] * (1 - ret)) - 1)
                    * (if (r.grade == Grade.HARD) w[15] else 1.0)
                    * (if (r.grade == Grade.EASY) w[16] else 1.0))
        }
        // The 0.01 floor keeps the division by stability in retrievability finite.
        return Memory(s.coerceAtLeast(0.01), d, r.at, m.reps + 1, m.lapses + (if (r.grade == Grade.AGAIN) 1 else 0))
    }

    /**
     * An empty list gives null.
     */
    fun replay(reviews: List<Review>): Memory? =
        reviews.sortedBy { it.at }.fold<Review, Memory?>(null) { acc, r ->
            if (acc == null) first(r) else next(acc, r)
        }
}
