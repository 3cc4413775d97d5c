package coffee.liz.rookery.ui

import coffee.liz.rookery.audio.Chime
import coffee.liz.rookery.bt.CubeBackend
import coffee.liz.rookery.images.ImageHit

/**
 * What the app needs from the platform that isn't Compose: file pickers, audio, images,
 * an optional Bluetooth cube, and local preferences.
 */
interface Host {
    /** The folder used for syncing. */
    var syncFolder: String

    /** This device's identifier. */
    val deviceId: String

    /** The Brave Image Search API key, or null when none is set. */
    var braveApiKey: String?

    /** Whether the primary input is touch rather than a physical keyboard. */
    val touchInput: Boolean

    /** Search the web for images matching [query] using the API [key]. */
    suspend fun searchImages(query: String, key: String): List<ImageHit>

    /** Fetch raw bytes from [url], or null. */
    suspend fun fetchBytes(url: String): ByteArray?

    /** The system clipboard's image bytes, or null when it holds no image. */
    suspend fun clipboardImage(): ByteArray?

    /** Downscale + re-encode for storage → (bytes, ext), or null. */
    fun shrinkImage(bytes: ByteArray): Pair<ByteArray, String>?

    /** Enter (`true`) / leave (`false`) fullscreen. */
    fun setFullscreen(on: Boolean)

    /** The Bluetooth smart-cube backend, or null when the host has none. */
    val cubes: CubeBackend?

    /** Audio-input device names visible to the host. */
    fun audioInputs(): List<String>

    /**
     * Open an audio input stream and pass each captured buffer to [onSamples] until the
     * returned handle is closed.
     */
    fun openAudio(input: String?, onSamples: (FloatArray, Int) -> Unit): AutoCloseable

    /** Sample rate produced by [openAudio]. */
    val audioSampleRate: Int

    /** Pick a local folder. Null if cancelled. */
    suspend fun pickFolder(title: String): String?

    /**
     * Pick a file to import, with the chooser filtered to [extensions]. Null if cancelled.
     */
    suspend fun pickFile(title: String, extensions: List<String>): String?

    /** Open and read a user-chosen file, or null. */
    suspend fun readFile(path: String): ByteArray?

    /**
     * Open a file for import. Returns a label and a reader that yields the file's contents
     * for a given entry, or null.
     */
    suspend fun readImport(path: String, mainEntry: String?): Pair<String, (String) -> ByteArray?>?

    /** Play a sequence of generated notes. */
    fun playChime(notes: List<Chime.Note>)

    /** A device-local preference, or null when the key is absent. */
    fun localPref(key: String): String?

    /** Set (`non-null`) or clear (`null`) a [localPref]. */
    fun setLocalPref(key: String, value: String?)
}
