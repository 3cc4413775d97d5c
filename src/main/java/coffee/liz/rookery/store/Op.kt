package coffee.liz.rookery.store

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * One operation on one field, ordered by [t].
 */
@Serializable
data class Op(
    val t: String,
    val c: String,
    val id: String,
    val f: String,
    val v: JsonElement,
) {
    /**
     * This is parsed on every access and throws if t is malformed.
     */
    val hlc: Hlc get() = Hlc.parse(t)

    fun encode(): String = json.encodeToString(serializer(), this)

    companion object {
        // Extra fields in a line are skipped rather than making decode return null.
        val json = Json { ignoreUnknownKeys = true }

        /** Null when the line cannot be decoded as an op. */
        fun decode(line: String): Op? =
            runCatching { json.decodeFromString(serializer(), line) }.getOrNull()
    }
}
