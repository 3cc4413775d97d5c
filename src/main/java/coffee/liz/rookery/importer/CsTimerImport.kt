package coffee.liz.rookery.importer

import coffee.liz.rookery.model.CubeDevice
import coffee.liz.rookery.model.Event
import coffee.liz.rookery.model.Penalty
import coffee.liz.rookery.model.Session
import coffee.liz.rookery.model.Solve
import coffee.liz.rookery.util.fnv64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Imports a csTimer JSON backup.
 *
 * Shape assumptions:
 *  - sessionN: [ [ [penalty, milliseconds], scramble, comment, epochSeconds, [backupmoves] ], ... ]
 *    a negative penalty means DNF, a positive one +2, otherwise 0.
 *  - properties.sessionData: { "<N>": { name, opt: { scrType: "333", ... }, ... } }
 *  - properties.giiMacMap: { ...: "AA:BB:..." } — BLE smart cubes
 *
 * Per-solve event: csTimer solves don't carry the puzzle type (only the
 * session's chosen scramble type does, when it's explicit). So the session's
 * scrType is used as a hint, but a solve whose scramble points to a different
 * puzzle takes the scramble's event when there is no hint or the guess is
 * unambiguous. Otherwise the hint wins, then the scramble guess, then 3x3.
 * Solves are grouped into one imported session per csTimer session and event;
 * sessions whose event differs from the hint get the event in their name.
 */
object CsTimerImport {

    data class Result(
        val sessions: List<Session>,
        val solves: List<Solve>,
        val devices: List<CubeDevice>,
        val warnings: List<String>,
    )

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    fun parse(text: String): Result {
        val root = json.parseToJsonElement(text).jsonObject
        val properties = root["properties"] as? JsonObject
        // sessionData may be an object or a JSON string holding one.
        val sessionData = (properties?.get("sessionData"))?.embedded()

        val warnings = mutableListOf<String>()
        val sessions = LinkedHashMap<String, Session>()
        val solves = mutableListOf<Solve>()

        // Sessions sort by numeric suffix, so session10 comes after session9. A non-numeric suffix
        // sorts as 0, and sortedBy keeps ties in file order.
        val sessionKeys = root.keys
            .filter { it.startsWith("session") }
            .sortedBy { it.removePrefix("session").toIntOrNull() ?: 0 }

        for (key in sessionKeys) {
            val sessionNumber = key.removePrefix("session")
            val meta = sessionData?.get(sessionNumber) as? JsonObject
            val sessionName = (meta?.get("name") as? JsonPrimitive)?.contentOrNull ?: sessionNumber
            val opt = meta?.get("opt") as? JsonObject
            val scrType = (opt?.get("scrType") as? JsonPrimitive)?.contentOrNull
            val sessionHint = EventGuess.fromCsTimerType(scrType)
            // An absent scrType is not warned about; only an unrecognised one is.
            if (scrType != null && sessionHint == null) {
                warnings += "session $sessionName: unknown scramble type '$scrType', guessing per solve"
            }
            val solveArray = root[key] as? JsonArray ?: continue

            for ((index, solveEl) in solveArray.withIndex()) {
                // Entries that are not arrays are skipped without a warning.
                val entry = solveEl as? JsonArray ?: continue
                try {
                    val timeData = entry[0].jsonArray
                    val penaltyMarker = timeData[0].jsonPrimitive.longOrNull ?: 0L
                    // A solve with no numeric time is dropped without a warning.
                    val ms = timeData[1].jsonPrimitive.longOrNull ?: continue
                    val scramble = entry.getOrNull(1)?.jsonPrimitive?.contentOrNull ?: ""
                    val comment = entry.getOrNull(2)?.jsonPrimitive?.contentOrNull ?: ""
                    // csTimer stores epoch seconds, and this converts them to milliseconds. A
                    // missing timestamp becomes 0, which also pulls the session's createdAt down
                    // to 0.
                    val timestamp = (entry.getOrNull(3)?.jsonPrimitive?.longOrNull ?: 0L) * 1000
                    val backupMoves = (entry.getOrNull(4) as? JsonArray)
                        ?.getOrNull(0)?.jsonPrimitive?.contentOrNull

                    // Trust the scramble guess when it's unambiguous, else the session hint.
                    val sniffed = EventGuess.fromScramble(scramble)
                    // The scramble's event only overrides the hint when it names a different
                    // puzzle; if the puzzles match, the hint's event is kept.
                    val event = if (sniffed != null && sniffed.puzzle != sessionHint?.puzzle &&
                        (sessionHint == null || EventGuess.isUnambiguous(sniffed))) sniffed
                    else sessionHint ?: sniffed ?: Event.E333

                    // The id depends only on the session number and event, so one csTimer session
                    // splits into one imported session per event, and re-importing yields the same
                    // ids.
                    val sessionId = "cst-" + fnv64(sessionNumber, event.id)
                    val session = sessions.getOrPut(sessionId) {
                        // Without a hint every session is tagged, e.g. "csTimer 2 (short)"; with a
                        // hint only the sessions whose event differs from it are tagged.
                        val tag = if (sessionHint != null && event == sessionHint) "" else " (${event.short})"
                        Session(sessionId, "csTimer $sessionName$tag", event, createdAt = timestamp)
                    }
                    // sessions map insertion order keeps first-seen; adjust createdAt to earliest
                    if (timestamp < session.createdAt) {
                        // Replacing the value under an existing key keeps its position in the
                        // LinkedHashMap, so the session order stays first-seen.
                        sessions[sessionId] = session.copy(createdAt = timestamp)
                    }

                    solves += Solve(
                        id = "cst-" + fnv64(timestamp.toString(), ms.toString(), scramble),
                        sessionId = sessionId,
                        event = event,
                        ms = ms,
                        penalty = when {
                            // Only the sign of the marker matters. The milliseconds are stored
                            // unchanged.
                            penaltyMarker < 0 -> Penalty.DNF
                            penaltyMarker > 0 -> Penalty.PLUS2
                            else -> Penalty.NONE
                        },
                        scramble = scramble,
                        comment = comment,
                        at = timestamp,
                        moves = backupMoves,
                    )
                } catch (e: Exception) {
                    // Any malformed entry, such as a missing or non-array entry[0], lands here.
                    // The index is reported one-based.
                    warnings += "$key #${index + 1}: skipped (${e.message})"
                }
            }
        }

        // csTimer keeps smart-cube MACs as the values of properties.giiMacMap.
        val devices = (properties?.get("giiMacMap"))?.embedded()?.values
            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            ?.filter { it.matches(Regex("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")) }
            ?.distinct()
            ?.map { CubeDevice(mac = it.uppercase(), name = "Smart cube (from csTimer)", protocol = "gan") }
            .orEmpty()

        // Solves keep file order.
        return Result(sessions.values.toList(), solves, devices, warnings)
    }

    /** Reads an object that is either inline or nested as an escaped JSON string. */
    private fun JsonElement.embedded(): JsonObject? = when (this) {
        is JsonObject -> this
        is JsonPrimitive -> contentOrNull?.let { runCatching { json.parseToJsonElement(it).jsonObject }.getOrNull() }
        else -> null
    }
}
