package coffee.liz.rookery.importer

import coffee.liz.rookery.model.MemoSession
import coffee.liz.rookery.model.WordChange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Parser for the Letter Pair Gym JSON backup.
 *
 * > ### Format reference
 * > The export is a top-level object tagged `"app": "letter-pair-gym"`
 * > containing (abbreviated keys):
 * >
 * > - `at`       — export timestamp
 * > - `words`    — object: pair → word
 * > - `notes`    — object: pair → note
 * > - `images`   — object: pair → image
 * > - `wordHist` — array of `{p, d, from, to}` where `d` is a timestamp,
 * >               `from`/`to` are the previous/new words
 * > - `stats`    — object: pair → `{
 * >                    n: repetitions, m: blanks, s: slow,
 * >                    l: [latency ms…], r: recent
 * >                }`
 * > - `memoHist` — array of `{d, p, ms, ok}` memoisation sessions
 * > - `settings` — the saved settings (optional).
 */
object LetterPairGymImport {

    /**
     * raw keeps the whole stats object, including keys not mapped to fields.
     */
    data class PairStats(
        val reps: Int,
        val blanks: Int,
        val slow: Int,
        val latenciesMs: List<Long>,
        val recent: String,
        val raw: JsonObject,
    )

    data class Result(
        val words: Map<String, String>,
        val notes: Map<String, String>,
        val images: Map<String, String>,
        val history: List<WordChange>,
        val stats: Map<String, PairStats>,
        val memo: List<MemoSession>,
        val settings: JsonObject?,
        val exportedAt: String?,
    )

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Parses the backup, throwing on the wrong format. The top-level `app`
     * field is the discriminator.
     */
    fun parse(text: String): Result {
        // Throws if the text is not JSON or its top level is not an object.
        val root = json.parseToJsonElement(text).jsonObject
        // A missing or null app field gives null here, so it is rejected below.
        val app = root.str("app")
        if (app != "letter-pair-gym") {
            throw IllegalArgumentException("not a Letter Pair Gym backup (app = $app)")
        }
        val wordHist = (root["wordHist"] as? JsonArray).orEmpty().mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // A change with no pair is skipped. A missing timestamp becomes 0.
            val p = o.str("p") ?: return@mapNotNull null
            WordChange(p.uppercase(), o.str("from"), o.str("to"), o.long("d") ?: 0L, "letter-pair-gym")
        }
        // Pair keys are uppercased. Keys differing only in case collapse into one, and the later
        // entry wins in toMap.
        val stats = ((root["stats"] as? JsonObject) ?: emptyMap()).mapNotNull { (k, v) ->
            val o = v as? JsonObject ?: return@mapNotNull null
            k.uppercase() to PairStats(
                reps = (o.long("n") ?: 0L).toInt(),
                blanks = (o.long("m") ?: 0L).toInt(),
                slow = (o.long("s") ?: 0L).toInt(),
                latenciesMs = ((o["l"] as? JsonArray).orEmpty()).mapNotNull { (it as? JsonPrimitive)?.doubleOrNull?.toLong() },
                recent = o.str("r").orEmpty(),
                raw = o,
            )
        }.toMap()
        val memo = (root["memoHist"] as? JsonArray).orEmpty().mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // A session with no readable timestamp is skipped. Other missing numbers default to 0.
            val at = o.long("d") ?: return@mapNotNull null
            MemoSession(at, (o.long("p") ?: 0L).toInt(), o.long("ms") ?: 0L, (o.long("ok") ?: 0L).toInt())
        }
        return Result(
            words = root.strMap("words"),
            notes = root.strMap("notes"),
            images = root.strMap("images"),
            history = wordHist,
            stats = stats,
            memo = memo,
            settings = root["settings"] as? JsonObject,
            exportedAt = root.str("at"),
        )
    }

    // ---- small JSON helpers ----
    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.long(k: String): Long? {
        val p = this[k] as? JsonPrimitive ?: return null
        // Integers are read directly. Fractional numbers are truncated toward zero, so 1500.7
        // becomes 1500. Non-numeric content yields null.
        return p.longOrNull ?: p.doubleOrNull?.toLong()
    }
    private fun JsonObject.strMap(k: String): Map<String, String> =
        ((this[k] as? JsonObject).orEmpty().mapNotNull { (key, v) ->
            val s = (v as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
            // Blank values are dropped and the rest are trimmed. Uppercased keys collide as in
            // stats.
            if (s.isBlank()) null else key.uppercase() to s.trim()
        }).toMap()
}

/**
 * Null or any non-object element becomes an empty object.
 */
fun JsonElement?.orEmptyObject(): JsonObject = this as? JsonObject ?: JsonObject(emptyMap())
