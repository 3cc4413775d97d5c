/*
 * Drives AppModel against a folder-backed repository, a fixed scrambler and a test host. It checks
 * three things: settings survive into a new model on the same folder, imports land in the store
 * and the import log, and finishing a solve raises the personal-best party or the DNF line. Model
 * work runs on a shared coroutine scope that is cancelled after each test. The tests therefore
 * wait with the polling until helper instead of assuming the work is done when a call returns.
 */
package coffee.liz.rookery.ui

import coffee.liz.rookery.audio.Chime
import coffee.liz.rookery.model.Event
import coffee.liz.rookery.model.Penalty
import coffee.liz.rookery.model.Solve
import coffee.liz.rookery.scramble.Scrambler
import coffee.liz.rookery.store.FolderBlobStore
import coffee.liz.rookery.store.FolderLogStorage
import coffee.liz.rookery.store.Repo
import coffee.liz.rookery.store.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AppModelTest {
    /** The platform side as the model sees it: the file picker answers [picked], files are read from disk. */
    private class TestHost(var picked: String? = null) : Host {
        override var syncFolder = ""
        override val deviceId = "test"
        override var braveApiKey: String? = null
        override val touchInput = false
        override suspend fun searchImages(query: String, key: String) = emptyList<coffee.liz.rookery.images.ImageHit>()
        override suspend fun fetchBytes(url: String): ByteArray? = null
        override suspend fun clipboardImage(): ByteArray? = null
        override fun shrinkImage(bytes: ByteArray): Pair<ByteArray, String>? = null
        override fun setFullscreen(on: Boolean) {}
        override val cubes = null
        override fun audioInputs() = emptyList<String>()
        override fun openAudio(input: String?, onSamples: (FloatArray, Int) -> Unit) = AutoCloseable { }
        override val audioSampleRate = 44100
        override suspend fun pickFolder(title: String): String? = null
        /**
         * The test sets picked before each import to choose which file the picker returns.
         */
        override suspend fun pickFile(title: String, extensions: List<String>) = picked
        override suspend fun readFile(path: String): ByteArray? = Files.readAllBytes(Path.of(path))
        override suspend fun readImport(path: String, mainEntry: String?): Pair<String, (String) -> ByteArray?>? =
            Files.readString(Path.of(path)) to { _ -> null }
        override fun playChime(notes: List<Chime.Note>) {}
        override fun localPref(key: String): String? = null
        override fun setLocalPref(key: String, value: String?) {}
    }

    private val scrambler = object : Scrambler {
        override fun next(event: Event) = "R U R' U'"
        override fun previewSvg(event: Event, scramble: String): String? = null
    }
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the model's other work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterEach
    fun stop() = scope.cancel()

    private fun repo(dir: Path) =
        Repo(Store("here", FolderLogStorage(dir, "here"), FolderBlobStore(dir), System::currentTimeMillis))

    private fun model(repo: Repo, host: Host = TestHost()) = AppModel(repo, scrambler, host, scope)

    /**
     * Checks every 10 ms and fails with a timeout after 5 s. It is used for results the model
     * derives in the background.
     */
    private suspend fun until(what: () -> Boolean) = withTimeout(5_000) { while (!what()) delay(10) }

    @Test
    fun settingsPersistThroughRepoAndANewModelReadsThemBack(@TempDir dir: Path) {
        val m = model(repo(dir))
        InspectionToggle(m)(false)
        SoundToggle(m)(false)
        ReducedMotionToggle(m)(true)
        RunningHundredthsToggle(m)(true)
        m.setTheme(ThemeMode.DARK)
        m.changeAutoStart(5)
        // The key is trimmed when saved, so " key " reads back as "key".
        m.changeBraveKey(" key ")

        // A new store on the same folder, as after a restart.
        val again = model(repo(dir))
        assertEquals(listOf(false, false, true, true),
            listOf(again.inspection, again.sound, again.reducedMotion, again.runningHundredths))
        // The timer machine's inspection flag follows the stored setting as the model starts.
        assertFalse(again.machine.inspection)
        assertEquals(ThemeMode.DARK, again.themeMode)
        assertEquals(5, again.autoStart)
        assertEquals("key", again.braveKey)
    }

    @Test
    fun importsFromTheImportTabLandInTheStoreAndTheLog(@TempDir dir: Path) = runBlocking {
        // The store lives in a sync subfolder, so the import files written beside it are kept
        // apart from its logs.
        val r = repo(dir.resolve("sync"))
        val host = TestHost()
        val m = model(r, host)
        val cs = Files.writeString(dir.resolve("cstimer.txt"),
            """{"session1": [[[0, 12000], "R U R' U'", "", 1700000100]],
               "properties": {"sessionData": "{\"1\":{\"name\":\"Main\",\"opt\":{\"scrType\":\"333\"}}}"}}""")
        host.picked = cs.toString()
        // join waits for the import job, so the store is checked only after the import has
        // finished.
        m.importCsTimer().join()
        assertEquals(listOf(12000L), r.solves().map { it.ms })

        val gym = Files.writeString(dir.resolve("backup.json"), """{"app":"letter-pair-gym","words":{"ab":"Abba"}}""")
        host.picked = gym.toString()
        m.importLetterPairGym().join()
        assertEquals("Abba", r.letterPairs().getValue("AB").primary)

        // The file does not exist, so reading it fails. The import log must end with a failure
        // line instead of the import stopping the model.
        host.picked = dir.resolve("missing.txt").toString()
        m.importCsTimer().join()
        // Each import logs one heading line with the source and file, then indented result lines
        // below it.
        assertEquals("csTimer: $cs", m.importLog[0])
        assertEquals("    1 new solves (1 3x3), 0 already here", m.importLog[1])
        assertTrue("Letter Pair Gym: $gym" in m.importLog)
        assertTrue(m.importLog.last().startsWith("    failed: "), m.importLog.last())
    }

    @Test
    fun aBestSolveRaisesThePartyAndADnfGetsTheDnfLine(@TempDir dir: Path) = runBlocking {
        val r = repo(dir)
        r.createSession("s", "Main", Event.E333, 1)
        r.addSolve(Solve("a", "s", Event.E333, 15_000, Penalty.NONE, "R", "", 2))
        val m = model(r)
        // Waits until the earlier 15 s solve counts in the event stats, so the new time is
        // compared against it.
        until { m.derived.eventStats.count == 1 }

        // The timer finishes a 12 s solve, as when a smart cube reaches solved.
        m.machine.beginRunning(0)
        m.machine.finish(12_000)
        until { m.penguinSays == "SQUAWK!!" }
        // 12 s beats the earlier best single of 15 s, so the party names the single at 12.00.
        assertEquals(Party("new pb", "single 12.00"), m.party)

        m.party = null
        // Clearing the party and waiting for a count of 2 makes sure the 12 s solve is stored
        // before the next run.
        until { m.derived.eventStats.count == 2 }
        // Inspection runs out: the timer gives a DNF.
        m.machine.beginInspection(0)
        // At 17 001 ms after inspection began, past 17 s, tick ends the run as a DNF.
        m.machine.tick(17_001)
        until { m.penguinSays == "peck." }
        assertNull(m.party)
        // A DNF raises no party, and the stored penalties show the third solve as DNF.
        assertEquals(listOf(Penalty.NONE, Penalty.NONE, Penalty.DNF), r.solves().map { it.penalty })
    }
}
