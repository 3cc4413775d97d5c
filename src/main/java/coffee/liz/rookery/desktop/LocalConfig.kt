package coffee.liz.rookery.desktop

import coffee.liz.rookery.randomId
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.PosixFilePermissions
import java.util.Properties

/**
 * Per-install local settings the GUI persists on its own: the device name, plus app-level
 * preferences such as the Brave API key. Stored at `$XDG_CONFIG_HOME/rookery/config.properties`,
 * separate from the data in `~/.local/share/rookery`.
 */
class LocalConfig {
    private val dir = (System.getenv("XDG_CONFIG_HOME")?.let { Paths.get(it) }
        ?: Paths.get(System.getProperty("user.home"), ".config")).resolve("rookery")
    private val file = dir.resolve("config.properties")
    private val props = Properties()

    init {
        // A missing file leaves props empty, so every getter falls back to its default.
        if (Files.exists(file)) Files.newInputStream(file).use(props::load)
    }

    private fun save() {
        Files.createDirectories(dir)
        Files.newOutputStream(file).use { props.store(it, "rookery local config") }
        // Ignored where the file system has no POSIX permissions, such as on Windows.
        runCatching {
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"))
        }
    }

    // General string get/set, for any local preference.
    operator fun get(key: String): String? = props.getProperty(key)
    operator fun set(key: String, value: String?) {
        // Null deletes the key so get returns null again; every change rewrites the whole file.
        if (value == null) props.remove(key) else props.setProperty(key, value)
        save()
    }

    /** The Brave Search API key: the `ROOKERY_BRAVE_KEY` environment variable wins, otherwise
     *  the stored setting. */
    val braveApiKey: String? get() =
        System.getenv("ROOKERY_BRAVE_KEY")?.takeIf { it.isNotBlank() }
            ?: props.getProperty("braveApiKey")?.takeIf { it.isNotBlank() }

    /** The stored id, or else the OS hostname, sanitized, with a random suffix (saved on first use). */
    val deviceId: String = run {
        // Reads props already loaded by init, since initializers run in declaration order; a
        // stored id stays stable across hostname changes.
        props.getProperty("deviceId")?.let { return@run it }
        // Keeps letters, digits and hyphens, at most 24 chars: "my.host_1" becomes "myhost1".
        val host = runCatching { InetAddress.getLocalHost().hostName }
            .getOrNull()?.filter { it.isLetterOrDigit() || it == '-' }?.take(24) ?: "desktop"
        "$host-${randomId().take(6)}".also {
            props.setProperty("deviceId", it)
            save()
        }
    }

    /** The sync folder. Persisted; defaults to `<data dir>/sync`. */
    var syncFolder: String
        get() = props.getProperty("syncFolder")
            ?: defaultData().resolve("sync").toString()
        set(v) {
            props.setProperty("syncFolder", v)
            save()
        }

    private fun defaultData(): Path =
        System.getenv("XDG_DATA_HOME")?.let { Paths.get(it).resolve("rookery") }
            ?: Paths.get(System.getProperty("user.home"), ".local", "share").resolve("rookery")
}
