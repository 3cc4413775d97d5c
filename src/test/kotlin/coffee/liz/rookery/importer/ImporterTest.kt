/*
 * Imports two backup formats into a Repo built on folder storage in a temporary directory, and
 * checks what lands in it: sessions, solves and devices, or letter pairs, images, word history and
 * memo sessions. It also checks that a repeated import adds nothing and that a backup from another
 * app is refused.
 */
package coffee.liz.rookery.importer

import coffee.liz.rookery.model.CubeDevice
import coffee.liz.rookery.model.Event
import coffee.liz.rookery.model.MemoSession
import coffee.liz.rookery.model.Penalty
import coffee.liz.rookery.model.WordChange
import coffee.liz.rookery.store.FolderBlobStore
import coffee.liz.rookery.store.FolderLogStorage
import coffee.liz.rookery.store.Repo
import coffee.liz.rookery.store.Store
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ImporterTest {
    /**
     * Both the log and the blobs live under dir, and the store uses the wall clock.
     */
    private fun repo(dir: Path) =
        Repo(Store("here", FolderLogStorage(dir, "here"), FolderBlobStore(dir), System::currentTimeMillis))

    @Test
    fun csTimerExportImportsOnceIntoSessionsSolvesAndADevice(@TempDir dir: Path) {
        val scr3 = "R U R' U' F2 D L2 B' R2 U2 F"
        val scr2 = "R U2 F' R2 U F2 R' U2 F"
        // csTimer keeps sessionData as a JSON string inside the export.
        val data = """{"1":{"name":"Main","opt":{"scrType":"333"}},"2":{"name":"Small","opt":{"scrType":"222so"}}}"""
        // Each solve row is [[penalty, ms], scramble, comment, seconds]: 2000 becomes PLUS2 and -1
        // becomes DNF, and the row with a null time is dropped, so five rows give four solves.
        val text = """{
            "session1": [[[0, 12000], "$scr3", "", 1700000100], [[2000, 15000], "$scr3", "ok", 1700000000],
                         [[-1, 20000], "$scr3", "", 1700000200]],
            "session2": [[[0, 3000], "$scr2", "", 1700000300], [[0, null], "$scr2", "", 1700000400]],
            "properties": {"sessionData": ${JsonPrimitive(data)}, "giiMacMap": {"cube": "ab:cd:ef:01:23:45"}}
        }"""
        val r = repo(dir)
        assertEquals(emptyList(), Importer(r).csTimer(text).warnings)
        // scrType "333" maps to E333 and "222so" to E222, and each name gets a prefix.
        assertEquals(listOf("csTimer Main" to Event.E333, "csTimer Small" to Event.E222), r.sessions().map { it.name to it.event })
        // Epoch seconds become milliseconds; a session starts at its earliest solve.
        assertEquals(1_700_000_000_000, r.sessions().first().createdAt)
        // Solves come out by time, so the row at 1700000000 s is first even though it is listed
        // second.
        assertEquals(listOf(Penalty.PLUS2 to 15000L, Penalty.NONE to 12000L, Penalty.DNF to 20000L, Penalty.NONE to 3000L),
            r.solves().map { it.penalty to it.ms })
        assertEquals(r.sessions()[1].id, r.solves().last().sessionId)
        // The mapped address is stored uppercased, and the device is filed under the "gan" kind.
        assertEquals(listOf(CubeDevice("AB:CD:EF:01:23:45", "Smart cube (from csTimer)", "gan")), r.devices())

        val version = r.store.version.value
        // The second import finds all four solves already present, and the unchanged store version
        // shows that nothing was written.
        assertEquals("0 new solves, 4 already here", Importer(r).csTimer(text).lines.first())
        assertEquals(version, r.store.version.value)
    }

    @Test
    fun letterPairGymBackupImportsPairsImageHistoryAndMemo(@TempDir dir: Path) {
        val png = byteArrayOf(1, 2, 3)
        Files.write(Files.createDirectories(dir.resolve("img")).resolve("ab.png"), png)
        val text = """{"app":"letter-pair-gym","words":{"ab":"Abba","cd":" Cod "},"notes":{"ab":"band"},
            "images":{"ab":"img/ab.png"},"wordHist":[{"p":"ab","d":1000,"from":null,"to":"Abba"}],
            "stats":{"ab":{"n":3,"m":1,"s":1,"l":[500,700],"r":"mms"}},"memoHist":[{"d":2000,"p":10,"ms":60000,"ok":9}]}"""
        // The repo sits in a subfolder, so the image path resolves against the backup's folder,
        // not the repo's.
        val r = repo(dir.resolve("sync"))
        // The image is read beside the backup, as the host does for a plain backup.json.
        Importer(r).letterPairGym(text) { rel -> dir.resolve(rel).takeIf { Files.exists(it) }?.let(Files::readAllBytes) }

        val ab = r.letterPairs().getValue("AB")
        assertEquals(listOf("Abba", "band"), listOf(ab.primary, ab.note))
        // The surrounding spaces in " Cod " are trimmed.
        assertEquals(setOf("Cod"), r.letterPairs().getValue("CD").words)
        assertContentEquals(png, r.store.blobs.get(ab.image!!))
        assertEquals(2.5 / 3, ab.difficulty!!, 1e-9)
        assertEquals(listOf(WordChange("AB", null, "Abba", 1000, "letter-pair-gym")), r.wordHistory())
        assertEquals(listOf(MemoSession(2000, 10, 60000, 9)), r.memoSessions())

        // Any other app value is refused, and the message names the app.
        val e = assertFailsWith<IllegalArgumentException> { Importer(r).letterPairGym("""{"app":"other"}""") { null } }
        assertEquals("not a Letter Pair Gym backup (app = other)", e.message)
    }
}
