/*
 * Checks alg training through the repository and the drill grader. An alg case's status and chosen
 * alg must round-trip through algPrefs. Grading a drill must write one review keyed alg:<case id>
 * with its time, add the case to the recent list, move the current case to another listed case and
 * update the session counts. Every listed OLL and PLL alg must pass solvesCase for its own case.
 */
package coffee.liz.rookery.ui

import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import coffee.liz.rookery.algs.AlgSets
import coffee.liz.rookery.algs.AlgStatus
import coffee.liz.rookery.monoMillis
import coffee.liz.rookery.srs.Grade
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AlgTest {
    @Test
    fun statusAndChosenAlgRoundTripThroughAlgPrefs() {
        val repo = memoryRepo()
        repo.setAlgStatus("pll:T", AlgStatus.LEARNING)
        repo.setAlgChoice("pll:T", "R U R' U'")
        // algPrefs pairs each case's status with its chosen alg, keyed by the case id.
        assertEquals(AlgStatus.LEARNING to "R U R' U'", repo.algPrefs()["pll:T"])
        // Picking the first listed alg stores null, which reads back as no choice.
        repo.setAlgStatus("pll:T", AlgStatus.KNOWN)
        repo.setAlgChoice("pll:T", null)
        assertEquals(AlgStatus.KNOWN to null, repo.algPrefs()["pll:T"])
    }

    @Test
    fun gradingADrillRecordsAReviewForTheCase() {
        val repo = memoryRepo()
        val m = idleModel(repo)
        val cases = AlgSets.cases("pll")
        val ids = cases.map { "alg:${it.id}" }
        val recent = mutableStateListOf<String>()
        val current = mutableStateOf<String?>(cases[0].id)
        // Here the revealed time is 1200 ms and the last flag is false. This grades AGAIN, keeps
        // 1200 ms as the review time and counts one asked, none right.
        algDrillGrade(m, cases[0], recent, ids, mutableStateOf(1200L), mutableLongStateOf(monoMillis()), current, false)
        val r = repo.reviews().single()
        assertEquals("alg:${cases[0].id}", r.item)
        assertEquals(Grade.AGAIN, r.grade)
        assertEquals(1200L, r.ms)
        assertEquals(listOf("alg:${cases[0].id}"), recent.toList())
        assertTrue(current.value in cases.map { it.id })
        assertEquals(1 to 0, m.bld.sessionTotal to m.bld.sessionRight)
    }

    @Test
    fun anUnrevealedAnswerIsTimedFromTheStart() {
        val repo = memoryRepo()
        val m = idleModel(repo)
        val case = AlgSets.cases("oll")[0]
        // Here there is no revealed time, the start is 5 s in the past and the last flag is true.
        // The review must grade HARD with a time of at least 5000 ms, measured from that start.
        algDrillGrade(m, case, mutableStateListOf(), listOf("alg:${case.id}"), mutableStateOf(null),
            mutableLongStateOf(monoMillis() - 5_000), mutableStateOf(case.id), true)
        val r = repo.reviews().single()
        assertEquals(Grade.HARD, r.grade)
        assertTrue(r.ms!! >= 5_000)
    }

    @Test
    fun everyListedAlgPassesItsCaseCheckAndAWrongOneFails() {
        // Every alg listed under every OLL and PLL case must pass the check for its own case. The
        // message names the case and the alg.
        for (set in listOf("oll", "pll")) for (c in AlgSets.cases(set)) for (a in c.algs) assertTrue(solvesCase(c, a), "${c.id}: $a")
        // A short sequence ending in U rather than U' must not solve the first OLL case.
        assertFalse(solvesCase(AlgSets.cases("oll")[0], "R U R' U"))
    }
}
