/*
 * Runs repositories from several devices over one shared folder, with one log per device, and
 * checks how they merge. Each Repo wraps a Store built from a node name, a folder log, a folder
 * blob store and a clock. sync reads the other devices' logs, and a store opened later replays all
 * of them. Writes merge field by field and the later write wins, even when the clocks disagree. A
 * delete outlasts an edit that has not seen it. Bad or half-written log lines are handled on sync
 * without breaking the rest.
 */
package coffee.liz.rookery.store

import coffee.liz.rookery.model.Event
import coffee.liz.rookery.model.Penalty
import coffee.liz.rookery.model.Solve
import coffee.liz.rookery.model.WordChange
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.test.Test
import kotlin.test.assertEquals

class StoreTest {
    /**
     * The clock lambda is the store's wall time. Fixed values here let two stores' clocks disagree
     * on purpose.
     */
    private fun repo(dir: Path, node: String, now: () -> Long) =
        Repo(Store(node, FolderLogStorage(dir, node), FolderBlobStore(dir), now))

    private val solve = Solve("x", "s", Event.E333, 9000, Penalty.NONE, "R U", "", 5)

    @Test
    fun twoStoresOnOneFolderMergeFieldByFieldAndTheLaterWriteWins(@TempDir dir: Path) {
        val a = repo(dir, "a") { 2000 }
        // b's wall clock runs behind a's.
        val b = repo(dir, "b") { 1000 }
        a.createSession("s", "Main", Event.E333, 1)
        a.addSolve(solve)
        a.renameSession("s", "First")
        b.store.sync()
        assertEquals(a.solves(), b.solves())
        // Written after seeing a's rename, b's rename is the later one though b's clock is behind.
        b.renameSession("s", "Second")
        // Concurrent writes to two fields of one solve both stand.
        a.setPenalty("x", Penalty.DNF)
        b.setComment("x", "pop")
        a.store.sync()
        b.store.sync()
        // A store opened afresh replays every device's log.
        for (r in listOf(a, b, repo(dir, "c") { 0 })) {
            assertEquals("Second", r.sessions().single().name)
            assertEquals(Penalty.DNF to "pop", r.solves().single().let { it.penalty to it.comment })
        }
    }

    @Test
    fun aDeletedSolveStaysDeletedOnTheOtherStore(@TempDir dir: Path) {
        val a = repo(dir, "a") { 1000 }
        val b = repo(dir, "b") { 1000 }
        a.addSolve(solve)
        b.store.sync()
        a.deleteSolve("x")
        // b edits the solve before it has seen the delete.
        b.setComment("x", "late")
        a.store.sync()
        b.store.sync()
        assertEquals(emptyList(), a.solves())
        assertEquals(emptyList(), b.solves())
    }

    @Test
    fun syncSkipsBadLinesAndWaitsForAPartialOne(@TempDir dir: Path) {
        val a = repo(dir, "a") { 1000 }
        // A log segment written by hand for a device z. It sits under devices/z with the segment
        // name the stores read.
        val seg = Files.createDirectories(dir.resolve("devices/z")).resolve("ops-000001.jsonl")
        // The op id begins with a zero-padded time of 2000 and ends with the node z.
        val line = Op("0000000002000-0000-z", "prefs", "global", "k", JsonPrimitive("v")).encode()
        // The segment holds one junk line, then the first ten characters of a real op with no
        // newline. The first sync must apply nothing.
        Files.writeString(seg, "junk\n" + line.take(10))
        assertEquals(0, a.store.sync())
        Files.writeString(seg, line.drop(10) + "\n", StandardOpenOption.APPEND)
        // Once the rest of the line and its newline arrive, sync applies exactly that one op.
        assertEquals(1, a.store.sync())
        assertEquals("v", a.pref("k"))
    }

    @Test
    fun primaryWordChangesAreKeptAsHistoryOnce(@TempDir dir: Path) {
        val r = repo(dir, "a") { 1000 }
        r.setPrimaryWord("AB", "Abba", at = 1)
        r.setPrimaryWord("AB", "Abel", at = 2)
        r.setPrimaryWord("AB", "Abel", at = 3)
        // History is newest first. Setting the same word again at time 3 adds no entry.
        assertEquals(listOf(WordChange("AB", "Abba", "Abel", 2, "edit"), WordChange("AB", null, "Abba", 1, "edit")), r.wordHistory())
        // The replaced word stays in the pair's word set beside the new primary.
        assertEquals(setOf("Abba", "Abel"), r.letterPairs().getValue("AB").words)
    }
}
