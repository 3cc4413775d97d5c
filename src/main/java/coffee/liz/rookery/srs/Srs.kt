/*
 * Maps one answer's correctness and response time to a review grade, with every threshold scaled
 * from the single goodMs budget.
 */
package coffee.liz.rookery.srs

/** Grade an attempt. Wrong is Again; right within half of [goodMs] is Easy, within [goodMs] Good, slower Hard. */
fun gradeAnswer(correct: Boolean, ms: Long, goodMs: Long = 2500L): Grade = when {
    !correct -> Grade.AGAIN
    // With the default 2500, up to 1250 ms is Easy; odd values round down.
    ms <= goodMs / 2 -> Grade.EASY
    ms <= goodMs -> Grade.GOOD
    else -> Grade.HARD
}
