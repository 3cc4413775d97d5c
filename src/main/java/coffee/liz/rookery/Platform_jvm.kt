package coffee.liz.rookery

import java.time.LocalDate
import java.util.UUID

actual fun today(): String = LocalDate.now().toString()

actual fun epochMillis(): Long = System.currentTimeMillis()

/**
 * nanoTime is monotonic and unaffected by wall-clock changes, so only differences between calls
 * are meaningful.
 */
actual fun monoMillis(): Long = System.nanoTime() / 1_000_000

actual fun randomId(): String =
    UUID.randomUUID().toString().replace("-", "").take(16)

actual fun <T> locked(lock: Any, block: () -> T): T = synchronized(lock, block)
