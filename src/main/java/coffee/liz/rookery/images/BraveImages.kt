package coffee.liz.rookery.images

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * The pure seam of the Brave image search: turns a query into the Brave endpoint URL (with
 * safesearch fixed to strict) and turns Brave's JSON response into [ImageHit]s. Everything here
 * has no I/O.
 *
 * Brave images API — `GET https://api.search.brave.com/res/v1/images/search?q=…`,
 * with the key in the `X-Subscription-Token` header (see [KEY_HEADER]).
 */
object BraveImages {

    /** The header Brave expects the API key in (the key itself is never put in the URL). */
    const val KEY_HEADER = "X-Subscription-Token"

    /** The Brave images endpoint for [query]. `safesearch=strict` keeps results neutral. */
    fun url(query: String, count: Int = 12): String =
        "https://api.search.brave.com/res/v1/images/search" +
            "?q=${query.encode()}&count=$count&safesearch=strict"

    /**
     * Parse a Brave images response body into hits, skipping any result that has neither a
     * thumbnail nor a property URL, or whose chosen URL isn't `https`. The `source` field lands in
     * [ImageHit.source]; the full-size property URL (falling back to the thumbnail) in [ImageHit.full].
     */
    fun parse(body: String): List<ImageHit> {
        // Missing or non-array results give an empty list; a body that isn't a JSON object throws.
        val results = Json.parseToJsonElement(body).jsonObject["results"] as? JsonArray
            ?: return emptyList()
        return results.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val thumb = (o["thumbnail"] as? JsonObject)?.str("src")
            val full = (o["properties"] as? JsonObject)?.str("url")
            // The thumbnail is checked first, so an https thumbnail admits a hit even when its
            // property URL is not https.
            val anyUrl = thumb ?: full ?: return@mapNotNull null
            if (!anyUrl.startsWith("https://")) return@mapNotNull null
            ImageHit(
                title = o.str("title").orEmpty(),
                thumbnail = thumb ?: anyUrl,
                full = full?.takeIf { it.startsWith("https://") } ?: anyUrl,
                source = o.str("source").orEmpty(),
            )
        }
    }

    /**
     * Absent, non-primitive or JSON null fields give null.
     */
    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull

    /** Minimal query-string encoding (unreserved ASCII chars pass through, every other byte is `%XX`). */
    private fun String.encode(): String = buildString {
        for (b in encodeToByteArray()) {
            val c = b.toInt().toChar()
            when {
                // The sign check passes ASCII only; every byte of a multi-byte UTF-8 character is
                // negative and so is escaped.
                c.isLetterOrDigit() && b >= 0 -> append(c)
                c in "-_.~" -> append(c)
                else -> {
                    // Masking undoes sign extension: "é" is UTF-8 C3 A9, giving "%C3%A9"; a space
                    // gives "%20".
                    append('%'); append((b.toInt() and 0xFF).toString(16).uppercase().padStart(2, '0'))
                }
            }
        }
    }
}
