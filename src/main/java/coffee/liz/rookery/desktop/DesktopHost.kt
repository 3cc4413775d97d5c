/*
 * Implements the desktop Host by mapping each capability onto the JDK, AWT, Swing, Java Sound or
 * Skia, with persistent settings kept in the LocalConfig passed in. Dialog and clipboard work
 * switches to the Main dispatcher and file and network work to IO, while audio capture runs on its
 * own daemon thread that feeds a callback until the returned AutoCloseable is closed. Every
 * network read goes through the private get, which requires https and a 2xx status and caps the
 * body at 12 MiB. Imports come back as the main text plus a resolver for sibling files, whether
 * from a zip held in memory or from the file's folder on disk.
 */
package coffee.liz.rookery.desktop

import coffee.liz.rookery.audio.Chime
import coffee.liz.rookery.audio.ChimePlayer
import coffee.liz.rookery.bt.CubeBackend
import coffee.liz.rookery.bt.GanCubeConnector
import coffee.liz.rookery.bt.JvmAes128
import coffee.liz.rookery.images.BraveImages
import coffee.liz.rookery.images.ImageHit
import coffee.liz.rookery.ui.Host
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FilenameFilter
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Paths
import java.time.Duration
import java.util.Collections
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine
import javax.swing.JFileChooser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.filter
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.FilterMipmap
import org.jetbrains.skia.FilterMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.MipmapMode
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

/**
 * The desktop JVM's Host: file dialogs, clipboard, https fetches, Skia image
 * shrinking, microphone input and Bluetooth cubes.
 */
class DesktopHost(private val config: LocalConfig) : Host {
    // Cubes by Bluetooth. The transport is created lazily, on first use.
    override val cubes: CubeBackend? = object : CubeBackend {
        // Because of the lazy delegate, building DesktopHost never calls bleTransport(); scan and
        // connect then share the one transport once it exists.
        private val transport by lazy { bleTransport() }
        // Only devices that GanCubeConnector.isGanCube accepts reach the caller.
        override fun scan() =
            transport.scan().filter { GanCubeConnector.isGanCube(it) }
        // Each connect builds a fresh connector over the shared transport, with JvmAes128 as its
        // cipher.
        override suspend fun connect(scope: CoroutineScope, address: String, mac: String) =
            GanCubeConnector(transport, JvmAes128)
                .connect(scope, address, mac)
    }

    /** 44.1 kHz mono signed 16-bit little-endian capture format */
    private val audioFormat = AudioFormat(44100f, 16, 1, true, false)
    /**
     * Shared by audioInputs and openAudio, so the listed inputs are the ones that can supply a
     * line in this format.
     */
    private val lineInfo = DataLine.Info(TargetDataLine::class.java, audioFormat)

    /**
     * Has to agree with the 44100f rate in audioFormat, since callers read sample counts against
     * this value.
     */
    override val audioSampleRate: Int get() = 44100

    /**
     * A mixer whose support check throws counts as unsupported; distinct drops repeated names, and
     * openAudio takes the first mixer with a matching name.
     */
    override fun audioInputs(): List<String> = AudioSystem.getMixerInfo()
        .filter { runCatching { AudioSystem.getMixer(it).isLineSupported(lineInfo) }.getOrDefault(false) }
        .map { it.name }.distinct()

    override fun openAudio(input: String?, onSamples: (FloatArray, Int) -> Unit): AutoCloseable {
        // A null input, or a name no mixer has, leaves mixer null, so the system default line is
        // used.
        val mixer = AudioSystem.getMixerInfo().firstOrNull { it.name == input }?.let { AudioSystem.getMixer(it) }
        // The line is opened with an 8192-byte buffer and started before the reader thread exists;
        // any failure is rethrown as an IllegalStateException naming the input.
        val line = try {
            // the system default input unless one was chosen by name
            ((mixer?.getLine(lineInfo) ?: AudioSystem.getLine(lineInfo)) as TargetDataLine)
                .also { it.open(audioFormat, 8192); it.start() }
        } catch (e: Exception) {
            error("couldn't open ${input ?: "the default input"} (${e.message})")
        }
        // The loop ends once the line is closed or a read returns no bytes, which is how closing
        // the returned handle stops the thread.
        val thread = Thread {
            val bytes = ByteArray(2048)   // ~23 ms of audio per read (1024 samples)
            // This array is reused on every read, so onSamples must copy anything it keeps past
            // the call, and only the first count entries are valid.
            val floats = FloatArray(1024)
            while (line.isOpen) {
                val n = line.read(bytes, 0, bytes.size)
                if (n <= 0) break
                for (i in 0 until n / 2) {   // little-endian signed 16-bit
                    val lo = bytes[2 * i].toInt() and 0xff
                    val hi = bytes[2 * i + 1].toInt()
                    // Worked example: bytes 0x00, 0x80 give lo 0 and hi -128, so the short is
                    // -32768 and the value -1.0; bytes 0xFF, 0x7F give 32767, about 0.99997.
                    floats[i] = ((hi shl 8) or lo).toShort() / 32768f
                }
                onSamples(floats, n / 2)
            }
        }.apply { isDaemon = true; name = "stackmat-audio" }
        thread.start()
        // Closing the line makes isOpen false so the loop exits; the thread is also interrupted.
        return AutoCloseable { line.stop(); line.close(); thread.interrupt() }
    }

    override val touchInput: Boolean get() = false

    override fun playChime(notes: List<Chime.Note>) {
        ChimePlayer.play(notes)
    }

    override suspend fun pickFile(title: String, extensions: List<String>) = withContext(Dispatchers.Main) {
        // A null owner gives an unparented load dialog, and setting isVisible blocks until the
        // user dismisses it.
        val d = FileDialog(null as Frame?, title, FileDialog.LOAD)
        // Matching is by lowercased suffix, so "Photo.PNG" passes for extension "png"; extensions
        // are given without the dot.
        d.filenameFilter = FilenameFilter { _, name -> extensions.any { name.lowercase().endsWith(".$it") } }
        d.isVisible = true
        // Cancelling leaves file null, so the result is null.
        d.file?.let { Paths.get(d.directory, it).toString() }
    }

    override suspend fun pickFolder(title: String) = withContext(Dispatchers.Main) {
        // The chooser opens in the configured sync folder; cancelling returns null.
        val c = JFileChooser(config.syncFolder)
        c.dialogTitle = title
        c.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        if (c.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) c.selectedFile.absolutePath else null
    }

    override suspend fun readFile(path: String) = withContext(Dispatchers.IO) { Files.readAllBytes(Paths.get(path)) }

    // ---- importing: a .zip or a single file ----
    // A .zip is read whole into one flat in-memory map of entry name to bytes;
    // any other file is read directly and its relative paths resolve against its folder.
    override suspend fun readImport(path: String, mainEntry: String?): Pair<String, (String) -> ByteArray?>? =
        withContext(Dispatchers.IO) {
            // The suffix test ignores case, so "Pack.ZIP" is read as an archive.
            if (path.lowercase().endsWith(".zip")) {
                // Every file entry is read into memory before the archive closes, so the resolver
                // never needs the zip again.
                val entries = ZipFile(path).use { z ->
                    Collections.list(z.entries())
                        .filterNot { it.isDirectory }
                        .associate { e -> e.name to z.getInputStream(e).readBytes() }
                }
                // The main entry matches at the root or as the last segment under any folder, and
                // the first such entry in archive order wins.
                val main = entries.entries.firstOrNull { it.key == mainEntry || it.key.endsWith("/$mainEntry") }
                    ?: error("no $mainEntry in ${Paths.get(path).fileName}")
                // Example: key "wr/manifest.json" minus "manifest.json" leaves "wr/", so rel
                // "img/a.png" looks up "wr/img/a.png".
                val prefix = main.key.removeSuffix(mainEntry ?: "")   // "" at the root, "wr/" nested
                // Lookups are exact map keys; a name not present gives null.
                main.value.decodeToString() to { rel -> entries[prefix + rel] }
            } else {
                // A plain file: relative paths resolve against its folder.
                val dir = Paths.get(path).parent
                // The whole file is decoded as UTF-8 to form the main text.
                val bytes = Files.readAllBytes(Paths.get(path))
                // Example: rel "../x" normalizes to a path outside dir and returns null, as does a
                // missing file.
                bytes.decodeToString() to { rel ->
                    val p = dir.resolve(rel).normalize()
                    // Containment: a manifest path naming ../ must not reach outside.
                    if (p.startsWith(dir) && Files.exists(p)) Files.readAllBytes(p) else null
                }
            }
        }

    override var syncFolder: String get() = config.syncFolder
        set(path) { config.syncFolder = path }

    override val deviceId: String get() = config.deviceId

    /**
     * A null key is passed straight to config.set, the same way any other value is.
     */
    override var braveApiKey: String?
        get() = config.braveApiKey
        set(key) { config.set("braveApiKey", key) }

    override suspend fun searchImages(query: String, key: String): List<ImageHit> =
        withContext(Dispatchers.IO) {
            // Only IOException is reworded here; a non-2xx error from get propagates unchanged.
            val body = try {
                get(
                    BraveImages.url(query),
                    mapOf("Accept" to "application/json", BraveImages.KEY_HEADER to key),
                )
            } catch (e: IOException) {
                error("couldn't reach Brave (${e.message ?: "offline?"}).")
            }.decodeToString()
            BraveImages.parse(body)
        }

    /**
     * The result always comes from get, so failures reach the caller as exceptions.
     */
    override suspend fun fetchBytes(url: String): ByteArray? = withContext(Dispatchers.IO) {
        get(url)
    }

    /**
     * Built on first request and reused; redirects follow the NORMAL policy, which never goes from
     * https to http.
     */
    private val http: HttpClient by lazy {
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build()
    }

    private companion object {
        // Largest body get() accepts: twelve MiB.
        const val MAX_DOWNLOAD = 12 * 1024 * 1024
    }

    /** GET over https only, returning at most MAX_DOWNLOAD bytes */
    private fun get(url: String, headers: Map<String, String> = emptyMap()): ByteArray {
        // Only the starting address is checked here; later hops are governed by the client's
        // redirect policy.
        require(url.startsWith("https://")) { "refusing a non-https address" }
        // Each request gets a 20-second timeout, and the caller's headers are added after
        // User-Agent, one builder call per entry.
        val request = HttpRequest.newBuilder(URI(url))
            .timeout(Duration.ofSeconds(20))
            .header("User-Agent", "rookery")
            .let { headers.entries.fold(it) { req, (k, v) -> req.header(k, v) } }
            .GET().build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofInputStream())
        // The body stream is closed before throwing so the unread response is released.
        if (response.statusCode() !in 200..299) {
            response.body().close()
            error("the server said ${response.statusCode()}")
        }
        // Read at most one byte past the cap, so a server sending an endless stream
        // can't buffer without bound.
        val body = response.body().use { it.readNBytes(MAX_DOWNLOAD + 1) }
        // Example: a body of exactly 12582912 bytes passes, while reading 12582913 shows more was
        // sent, so it fails.
        if (body.size > MAX_DOWNLOAD) error("that file is too large")
        return body
    }

    // ---- images in: clipboard pixels and copied files both arrive as encoded bytes ----

    override suspend fun clipboardImage(): ByteArray? = withContext(Dispatchers.Main) {
        // No usable clipboard is an answer rather than an error worth surfacing.
        val cb = runCatching { Toolkit.getDefaultToolkit().systemClipboard }.getOrNull() ?: return@withContext null
        // Each clipboard step is wrapped separately, and any failure yields null rather than an
        // exception.
        val contents = runCatching { cb.getContents(null) }.getOrNull() ?: return@withContext null
        val flavors = runCatching { contents.transferDataFlavors }.getOrNull() ?: return@withContext null
        // Pixels are checked first, so a clipboard offering both pixels and a file list yields the
        // pixels.
        when {
            // Pixels: drawn into ARGB and encoded as PNG.
            flavors.contains(DataFlavor.imageFlavor) -> withContext(Dispatchers.IO) {
                runCatching {
                    val image = contents.getTransferData(DataFlavor.imageFlavor) as java.awt.Image
                    // getWidth and getHeight return -1 while the size is unknown, which the check
                    // below turns into null.
                    val w = image.getWidth(null)
                    val h = image.getHeight(null)
                    // Unknown or empty dimensions leave nothing to encode.
                    if (w < 1 || h < 1) return@runCatching null
                    // Drawing into an ARGB buffer turns any AWT Image into one ImageIO can write
                    // as PNG.
                    val buffered = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
                    val g = buffered.createGraphics()
                    g.drawImage(image, 0, 0, null)
                    g.dispose()
                    ByteArrayOutputStream().use { out ->
                        ImageIO.write(buffered, "png", out)
                        out.toByteArray()
                    }
                }.getOrNull()
            }
            // Copied files: the first one with an image extension is read as-is.
            flavors.contains(DataFlavor.javaFileListFlavor) -> withContext(Dispatchers.IO) {
                runCatching {
                    @Suppress("UNCHECKED_CAST")
                    val files = contents.getTransferData(DataFlavor.javaFileListFlavor) as List<File>
                    // Only the first file with a listed extension is read; no match gives null.
                    val image = files.firstOrNull {
                        it.extension.lowercase() in listOf("jpg", "jpeg", "png", "webp", "gif")
                    }
                    image?.readBytes()
                }.getOrNull()
            }
            else -> null
        }
    }

    override fun shrinkImage(bytes: ByteArray): Pair<ByteArray, String>? =
        runCatching {
            // Undecodable bytes throw here, which runCatching turns into null.
            val src = Image.makeFromEncoded(bytes)
            // Example: 1920x1080 gives scale 640/1920, so 640x360; 300x200 gives 2.13, capped at
            // 1, leaving the size unchanged.
            val scale = (640f / maxOf(src.width, src.height)).coerceAtMost(1f)
            val w = (src.width * scale).toInt().coerceAtLeast(1)
            // The floor of 1 keeps thin images drawable, e.g. 6400x5 scales h to 0.5, which
            // becomes 1.
            val h = (src.height * scale).toInt().coerceAtLeast(1)
            // Drawn into a surface so the longer side fits within 640 pixels.
            val surface = Surface.makeRasterN32Premul(w, h)
            // Linear mipmapped sampling smooths large reductions.
            surface.canvas.drawImageRect(
                src,
                Rect.makeWH(src.width.toFloat(), src.height.toFloat()),
                Rect.makeWH(w.toFloat(), h.toFloat()),
                FilterMipmap(FilterMode.LINEAR, MipmapMode.LINEAR),
                null,
                true,
            )
            // Lossy WebP at quality 82.
            val encoded = surface.makeImageSnapshot().encodeToData(EncodedImageFormat.WEBP, 82)
                ?: return null
            // When encoding yields null, the return above exits shrinkImage itself; otherwise the
            // bytes are paired with their format name.
            encoded.bytes to "webp"
        }.getOrNull()

    /**
     * The "local." prefix keeps these keys apart from other config keys such as braveApiKey.
     */
    override fun localPref(key: String): String? = config.get("local.$key")

    override fun setLocalPref(key: String, value: String?) = config.set("local.$key", value)

    /**
     * What setFullscreen does, installed by the window that owns it.
     */
    var onFullscreen: (Boolean) -> Unit = {}

    /**
     * Does nothing until the owning window assigns onFullscreen.
     */
    override fun setFullscreen(on: Boolean) = onFullscreen(on)
}
