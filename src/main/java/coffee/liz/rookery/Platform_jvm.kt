/*
 * Wraps JVM date, clock, random-ID and locking calls in plain top-level functions.
 */
package coffee.liz.rookery

import java.time.LocalDate
import java.util.UUID

fun today(): String = LocalDate.now().toString()

fun epochMillis(): Long = System.currentTimeMillis()

/**
 * Monotonic timer, so only differences between two readings mean anything.
 */
fun monoMillis(): Long = System.nanoTime() / 1_000_000

fun randomId(): String =
    UUID.randomUUID().toString().replace("-", "").take(16)

fun <T> locked(lock: Any, block: () -> T): T = synchronized(lock, block)
