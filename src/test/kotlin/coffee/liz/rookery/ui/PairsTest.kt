/*
 * Provides an in-memory repository and an idle AppModel for the UI tests in this package. It also
 * checks that edits to a letter pair's words and note made through the model reach the store:
 * input is trimmed, a blank word is ignored and a blank note clears the note.
 */
package coffee.liz.rookery.ui

import coffee.liz.rookery.scramble.Scrambler
import coffee.liz.rookery.store.MemoryBlobStore
import coffee.liz.rookery.store.MemoryLogStorage
import coffee.liz.rookery.store.Repo
import coffee.liz.rookery.store.Store
import java.lang.reflect.Proxy
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * The store's clock always returns 1.
 */
internal fun memoryRepo() = Repo(Store("t", MemoryLogStorage(), MemoryBlobStore()) { 1L })

/** A model over [repo] whose background work never runs: its scope is cancelled, and host and scrambler answer nothing. */
internal fun idleModel(repo: Repo): AppModel {
    // A dynamic proxy for any interface. Its methods return false for boolean, 0 for int and null
    // for everything else.
    fun <T> none(c: Class<T>): T = c.cast(Proxy.newProxyInstance(c.classLoader, arrayOf(c)) { _, m, _ ->
        when (m.returnType) { java.lang.Boolean.TYPE -> false; Integer.TYPE -> 0; else -> null }
    })
    // The model's scope is cancelled from the start, so none of its background work ever runs.
    return AppModel(repo, none(Scrambler::class.java), none(Host::class.java), CoroutineScope(Job().apply { cancel() }))
}

class PairsTest {
    @Test
    fun wordAndNoteEditedThroughTheModelLandInTheStore() {
        val repo = memoryRepo()
        val m = idleModel(repo)
        m.setPrimaryWord("AB", " abacus ")
        m.setPairNote("AB", "counting frame")
        val lp = repo.letterPairs().getValue("AB")
        assertEquals("abacus", lp.primary)
        assertEquals("counting frame", lp.note)
        // Setting a primary word also puts it in the pair's word set.
        assertEquals(setOf("abacus"), lp.words)
    }

    @Test
    fun otherWordsAddAndRemoveAndABlankNoteClears() {
        val repo = memoryRepo()
        val m = idleModel(repo)
        m.setPrimaryWord("AB", "abacus")
        m.addWord("AB", " abbey ")
        // A word of only spaces adds nothing to the set.
        m.addWord("AB", "  ")
        assertEquals(setOf("abacus", "abbey"), repo.letterPairs().getValue("AB").words)
        m.removeWord("AB", "abbey")
        m.setPairNote("AB", "note")
        // A note of only spaces clears the note to null.
        m.setPairNote("AB", " ")
        val lp = repo.letterPairs().getValue("AB")
        assertEquals(setOf("abacus"), lp.words)
        assertNull(lp.note)
    }
}
