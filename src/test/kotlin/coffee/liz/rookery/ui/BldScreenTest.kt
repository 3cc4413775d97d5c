/*
 * Calls the blindfold trainers' answer handlers directly, with Compose state holders standing in
 * for the screen's state. It covers pair-to-word batches, word-to-pair guesses, naming and finding
 * targets, and the memo check. Each handler records reviews through BldModel into an in-memory
 * repository and moves the session totals. Most calls use a cancelled scope, so the follow-up
 * question after a pause never runs and each verdict stays visible to the test.
 */
package coffee.liz.rookery.ui

import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.TextFieldValue
import coffee.liz.rookery.bld.Cube3
import coffee.liz.rookery.bld.PieceType
import coffee.liz.rookery.bld.Tracer
import coffee.liz.rookery.model.LetterPair
import coffee.liz.rookery.monoMillis
import coffee.liz.rookery.srs.Grade
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class BldScreenTest {
    /** The follow-up (next question after a pause) never runs, so each answer is seen on its own. */
    private val idle = CoroutineScope(Job().apply { cancel() })

    @Test
    fun aPairToWordBatchRecordsAReviewForEachPairShown() {
        val repo = memoryRepo()
        val bld = BldModel(repo)
        val batch = mutableStateOf(listOf("AB", "CD", "EF"))
        // Revealed after 3 s, CD marked as missed.
        pairToWordNext(mutableStateListOf("CD"), bld, mutableStateListOf(), mutableStateOf(3000L), mutableLongStateOf(0L),
            batch, 3, listOf("AB", "CD", "EF", "GH"))
        // Pairs not marked as missed grade EASY, and CD grades AGAIN.
        assertEquals(mapOf("p2w:AB" to Grade.EASY, "p2w:CD" to Grade.AGAIN, "p2w:EF" to Grade.EASY),
            repo.reviews().associate { it.item to it.grade })
        // The 3 s reveal time is spread over the three pairs: 3000 / 3 = 1000 ms for each review.
        assertEquals(listOf(1000L, 1000L, 1000L), repo.reviews().map { it.ms })
        // Three pairs were shown and two were right, because CD was missed.
        assertEquals(3 to 2, bld.sessionTotal to bld.sessionRight)
        // With three pairs, each batch holds all three, none twice.
        val three = listOf("CD", "GH", "IK")
        // Repeated twenty times so that a batch holding one pair twice, or missing one, would show
        // up.
        repeat(20) {
            pairToWordNext(mutableStateListOf(), bld, mutableStateListOf(), mutableStateOf(300L), mutableLongStateOf(0L), batch, 3, three)
            assertEquals(three, batch.value.sorted())
        }
    }

    @Test
    fun wordToPairGradesARightAndAWrongPair() {
        val repo = memoryRepo()
        val bld = BldModel(repo)
        val pairs = listOf("AB" to "abacus", "CD" to "cedar", "XW" to "Abacus")
            .associate { (p, w) -> p to LetterPair(p, w, setOf(w), null, null) }
        fun answer(guess: String?) = mutableStateOf<Pair<Boolean, Grade>?>(null).also {
            wordToPairAnswer(pairs, "abacus", bld, idle, it, mutableStateOf("AB"), mutableLongStateOf(monoMillis()),
                mutableStateListOf(), pairs.keys.toList(), guess)
        }.value!!
        assertTrue(answer("AB").first)
        // A wrong pair grades AGAIN.
        assertEquals(false to Grade.AGAIN, answer("CD"))
        // Another pair whose word is the same, whatever the case, is right too; a skip is wrong.
        assertTrue(answer("XW").first)
        assertFalse(answer(null).first)
        // All four answers are reviewed under the asked pair AB, never under the guessed pair.
        assertEquals(List(4) { "w2p:AB" }, repo.reviews().map { it.item })
        assertEquals(4 to 2, bld.sessionTotal to bld.sessionRight)
        // With one pair, the next question is that pair again, asked afresh and graded.
        val one = mapOf("AB" to pairs.getValue("AB"))
        val verdict = mutableStateOf<Pair<Boolean, Grade>?>(null)
        val started = mutableLongStateOf(0L)
        // This call uses runBlocking's own scope, so the follow-up runs and runBlocking waits for
        // it. The follow-up clears the verdict and restarts the answer clock.
        runBlocking { wordToPairAnswer(one, "abacus", bld, this, verdict, mutableStateOf("AB"), started, mutableStateListOf(), listOf("AB"), "AB") }
        assertNull(verdict.value)
        assertTrue(started.longValue > 0L)
        // Back on the idle scope, the same right answer is graded EASY and the verdict stays set.
        wordToPairAnswer(one, "abacus", bld, idle, verdict, mutableStateOf("AB"), started, mutableStateListOf(), listOf("AB"), "AB")
        assertEquals(true to Grade.EASY, verdict.value)
    }

    @Test
    fun aTargetsQuestionAnsweredRightAndWrongGivesTheTwoVerdicts() {
        val repo = memoryRepo()
        val bld = BldModel(repo)
        val setup = bld.setup
        val tracer = Tracer(setup)
        val types = mutableStateOf(setOf(PieceType.CORNER))
        val find = mutableStateOf(false)
        val recent = mutableStateListOf<String>()
        // With only corners allowed and find mode off, the question asks for a corner sticker's
        // letter.
        val q = mutableStateOf(targetsNewQuestion(bld, recent, setup, tracer, types, find))
        val home = q.value.home
        // The ringed sticker is the one that belongs at the asked home.
        assertEquals(home, tracer.homes(q.value.state, PieceType.CORNER)[q.value.where])
        fun answer(typed: String) = mutableStateOf<Boolean?>(null).also {
            targetsLetterAnswer(setup, mutableStateOf(""), q, bld, "name:c:$home", recent, idle, it,
                mutableLongStateOf(monoMillis()), tracer, types, find, typed)
        }.value
        // The right letter typed in lower case is accepted.
        assertEquals(true, answer(setup.scheme.letter(PieceType.CORNER, home).lowercase()))
        // (home + 1) % 24 is a neighbouring corner sticker among the 24, and its letter must be
        // judged wrong.
        assertEquals(false, answer(setup.scheme.letter(PieceType.CORNER, (home + 1) % 24).toString()))
        // Both answers are reviewed under the question's item id.
        assertEquals(2, repo.reviews().count { it.item == "name:c:$home" })
    }

    @Test
    fun inFindModeATapOnTheAskedSlotIsRightAndATapOnACentreIsNoAnswer() {
        val bld = BldModel(memoryRepo())
        val setup = bld.setup
        val tracer = Tracer(setup)
        val types = mutableStateOf(setOf(PieceType.EDGE))
        val find = mutableStateOf(true)
        val q = mutableStateOf(targetsNewQuestion(bld, mutableStateListOf(), setup, tracer, types, find))
        // slotOf turns the asked sticker into the slot number that a tap reports.
        val where = Cube3.slotOf(PieceType.EDGE, q.value.where)
        fun tap(slot: Int) = mutableStateOf<Boolean?>(null).also {
            targetsForSlot(slot, bld, "find:e:${q.value.home}", mutableStateListOf(), idle, it, mutableLongStateOf(monoMillis()),
                setup, tracer, types, find, q, where)
        }.value
        // A tap on slot 4 sets no verdict at all.
        assertNull(tap(4))
        assertEquals(true, tap(where))
    }

    @Test
    fun theMemoCheckOfTheRightMemoIsAllCorrectAndOneWrongLetterIsFlagged() {
        val repo = memoryRepo()
        val m = idleModel(repo)
        val setup = m.bld.setup
        val tracer = Tracer(setup)
        val scramble = "F R U' B2 L D2 R' U F2 D' L2 B R2 U2"
        val state = setup.stateOf(scramble)
        // Gives one string of traced letters per piece type, in PieceType.entries order. The test
        // uses the first string as the corner memo.
        val memo = PieceType.entries.map { tracer.letters(tracer.trace(state, it)) }
        // The same letters typed as memo and as recall.
        fun check(corners: String): List<TypeResult> {
            fun typed() = mutableStateListOf(TextFieldValue(corners), TextFieldValue(memo[1]))
            val results = mutableStateOf<List<TypeResult>?>(null)
            val phase = mutableStateOf(MemoPhase.RECALL)
            // A memo time of 30 000 ms is passed in, and it must reach the stored memo session.
            memoTrainerCheck(state, m, m.bld, tracer, typed(), typed(), results, phase, mutableLongStateOf(30_000L), mutableStateOf(scramble))
            assertEquals(MemoPhase.RESULT, phase.value)
            return results.value!!
        }
        val right = check(memo[0])
        assertTrue(right.all { it.recallSolves && it.traceMistake == null && it.typos.isEmpty() })
        assertEquals(memo, right.map { it.traced })
        val session = repo.memoSessions().single()
        // A correct recall stores every pair as recalled, together with the memo time.
        assertEquals(session.pairs to 30_000L, session.recalled to session.memoMs)

        // The first corner letter swapped for another corner that is not the buffer.
        val buffer = Cube3.pieceId(PieceType.CORNER, setup.cornerBuffer)
        // Picks the first corner letter that differs from the first memo letter and does not
        // belong to the buffer piece.
        val other = (0 until 24).map { setup.scheme.letter(PieceType.CORNER, it) }
            .first { it != memo[0][0] && Cube3.pieceId(PieceType.CORNER, setup.scheme.position(PieceType.CORNER, it)!!) != buffer }
        val wrong = check("$other${memo[0].drop(1)}")
        // The mistake is placed at index 0, the swapped letter. Corner recall fails while the
        // second line still solves.
        assertEquals(0, wrong[0].traceMistake?.index)
        assertFalse(wrong[0].recallSolves)
        assertTrue(wrong[1].recallSolves && wrong[1].traceMistake == null)
        // Two checks were made and only the first was right.
        assertEquals(2 to 1, m.bld.sessionTotal to m.bld.sessionRight)
    }
}
