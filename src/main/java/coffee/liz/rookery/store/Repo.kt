/*
 * Turns the store's collection, id and field cells into typed model objects and back. Reads run
 * inside `store.read` over the replica's `entities` view, which hides soft-deleted entities; each
 * field is decoded with the helpers below, and records missing a required field are dropped.
 * Writes run inside `store.transact`, where each `set` becomes one op and a delete is just a
 * `_del` field. Word history and reviews add one new entity per entry, and all preferences share
 * the single `prefs`/`global` entity.
 */
package coffee.liz.rookery.store

import coffee.liz.rookery.algs.AlgStatus
import coffee.liz.rookery.bld.BldSetup
import coffee.liz.rookery.bld.LetterScheme
import coffee.liz.rookery.model.CubeDevice
import coffee.liz.rookery.model.Event
import coffee.liz.rookery.model.LetterPair
import coffee.liz.rookery.model.MemoSession
import coffee.liz.rookery.model.Penalty
import coffee.liz.rookery.model.Session
import coffee.liz.rookery.model.Solve
import coffee.liz.rookery.model.WordChange
import coffee.liz.rookery.srs.Grade
import coffee.liz.rookery.srs.Review
import coffee.liz.rookery.util.fnv64
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Null when the field is absent, not a primitive, or JSON null; otherwise the primitive's text, so
 * a stored number 5 reads as "5".
 */
internal fun str(m: Map<String, JsonElement>, f: String): String? =
    (m[f] as? JsonPrimitive)?.takeIf { m[f] !is JsonNull }?.contentOrNull

/**
 * Null when absent, not a primitive, or not parseable as a Long: a stored string "42" gives 42,
 * while 1.5 gives null.
 */
internal fun long(m: Map<String, JsonElement>, f: String): Long? =
    (m[f] as? JsonPrimitive)?.longOrNull

/**
 * Null unless the field is a primitive that reads as a boolean.
 */
internal fun bool(m: Map<String, JsonElement>, f: String): Boolean? =
    (m[f] as? JsonPrimitive)?.booleanOrNull

/**
 * Typed access over [Store]: model objects out, fields in.
 */
class Repo(val store: Store) {

    // ── Sessions ────────────────────────────────────────────────────────────────

    fun sessions(): List<Session> = store.read { r ->
        r.entities("session").mapNotNull { (id, f) ->
            val event = str(f, "event")?.let { Event.byId(it) } ?: return@mapNotNull null
            // A session whose event id does not resolve is dropped. A missing name shows the
            // event's short name, and a missing creation time reads as 0, so such sessions sort
            // first.
            Session(id, str(f, "name") ?: event.short, event, long(f, "created") ?: 0L)
        }.sortedBy { it.createdAt }
    }

    // ── Solves ──────────────────────────────────────────────────────────────────

    fun solves(): List<Solve> = store.read { r ->
        r.entities("solve").mapNotNull { (id, f) ->
            Solve(
                id = id,
                sessionId = str(f, "session") ?: return@mapNotNull null,
                event = Event.byId(str(f, "event") ?: return@mapNotNull null)
                    ?: return@mapNotNull null,
                ms = long(f, "ms") ?: return@mapNotNull null,
                penalty = Penalty.of(str(f, "pen")),
                scramble = str(f, "scr") ?: "",
                comment = str(f, "note") ?: "",
                at = long(f, "at") ?: 0L,
                moves = str(f, "moves"),
                memoMs = long(f, "memo"),
            )
        }.sortedWith(compareBy({ it.at }, { it.id }))
    }

    /**
     * All three fields go in one transaction, so they are appended to the log as one batch under
     * the store lock.
     */
    fun createSession(id: String, name: String, event: Event, createdAt: Long) = store.transact {
        set("session", id, "name", name)
        set("session", id, "event", event.id)
        set("session", id, "created", createdAt)
    }

    fun renameSession(id: String, name: String) =
        store.transact { set("session", id, "name", name) }

    /** Deletes a session and every solve in it. */
    fun deleteSession(id: String) {
        // `Tx` has no access to the replica, so the session's solves are listed from the current
        // view before the transaction opens.
        val doomed = solves().filter { it.sessionId == id }
        // The session tombstone and every solve tombstone are appended together.
        store.transact {
            delete("session", id)
            for (s in doomed) delete("solve", s.id)
        }
    }

    /**
     * `writeSolve` is an extension on `Store.Tx`, so callers can put several solves in one
     * transaction; this wraps a single one.
     */
    fun addSolve(s: Solve) = store.transact { writeSolve(s) }

    /**
     * Short field names (`pen`, `scr`, `note`, `memo`) must match what `solves()` reads back.
     */
    fun Store.Tx.writeSolve(s: Solve) {
        set("solve", s.id, "session", s.sessionId)
        set("solve", s.id, "event", s.event.id)
        set("solve", s.id, "ms", s.ms)
        set("solve", s.id, "pen", s.penalty.code)
        set("solve", s.id, "scr", s.scramble)
        // An empty comment writes no cell, and `solves()` reads an absent note as "".
        if (s.comment.isNotEmpty()) set("solve", s.id, "note", s.comment)
        set("solve", s.id, "at", s.at)
        // Null moves and memo times are left unset and read back as null.
        if (s.moves != null) set("solve", s.id, "moves", s.moves)
        if (s.memoMs != null) set("solve", s.id, "memo", s.memoMs)
    }

    fun setPenalty(id: String, p: Penalty) = store.transact { set("solve", id, "pen", p.code) }

    fun setComment(id: String, note: String) = store.transact { set("solve", id, "note", note) }

    fun deleteSolve(id: String) = store.transact { delete("solve", id) }

    // ── Letter pairs ─────────────────────────────────────────────────────────────

    fun letterPairs(): Map<String, LetterPair> = store.read { r ->
        r.entities("pair").mapValues { (pair, f) ->
            val words = f.filterKeys { it.startsWith("w:") }
                .filterValues { it is JsonPrimitive && it.booleanOrNull == true }
                .keys.map { it.removePrefix("w:") }.toSet()
            // `difficulty` comes from the `r` string inside `gymStats`, and is null when there are
            // no marks.
            LetterPair(
                pair = pair,
                primary = str(f, "primary"),
                words = words,
                note = str(f, "note"),
                image = str(f, "image"),
                difficulty = difficulty(f["gymStats"]),
            )
        }
    }

    /**
     * Uses the same `pair` entity as `letterPairs`: sets the primary word, adds it to the word
     * set, and appends one history cell.
     */
    fun setPrimaryWord(pair: String, word: String, at: Long, source: String = "edit") {
        // Read before the transaction, because `Tx` cannot read, and compared so that repeating
        // the current primary writes nothing.
        val old = letterPairs()[pair]?.primary
        if (old == word) return
        // The history id hashes pair, old word (or "" when none), new word and time. For example,
        // pair "AB" going from no word to "abba" at 1000 hashes ("AB", "", "abba", "1000"), so an
        // identical change at the same instant maps to the same cell.
        store.transact {
            set("pair", pair, "primary", word)
            set("pair", pair, "w:$word", true)
            // Append-only: each change is its own cell, keyed by a hash of the change.
            set("pairHist", fnv64(pair, old ?: "", word, at.toString()),
                "v", historyJson(WordChange(pair, old, word, at, source)))
        }
    }

    /**
     * A null note is stored as JSON null, which `str` reads back as null.
     */
    fun setPairNote(pair: String, note: String?) =
        store.transact { set("pair", pair, "note", note) }

    fun setPairImage(pair: String, blob: String?) =
        store.transact { set("pair", pair, "image", blob) }

    /** Sets one pair's word-set membership. */
    fun setWordInSet(pair: String, word: String, present: Boolean) =
        store.transact { set("pair", pair, "w:$word", present) }

    /** Every word change, newest first. */
    fun wordHistory(): List<WordChange> =
        store.read { r -> r.entities("pairHist").values.mapNotNull { f -> f["v"]?.let(::parseHistory) } }
            .sortedByDescending { it.at }

    // ── Practice ─────────────────────────────────────────────────────────────────

    fun memoSessions(): List<MemoSession> = store.read { r ->
        r.entities("memo").values.mapNotNull { f ->
            MemoSession(
                at = long(f, "at") ?: return@mapNotNull null,
                pairs = long(f, "pairs")?.toInt() ?: 0,
                memoMs = long(f, "ms") ?: 0,
                recalled = long(f, "ok")?.toInt() ?: 0,
            )
        }
    }.sortedBy { it.at }

    // ── Training reviews ─────────────────────────────────────────────────────────

    /** One cell per review, under the caller's id. */
    fun addReview(id: String, r: Review) = store.transact {
        // The whole review is one JSON value in field `v`, so under last-writer-wins it is
        // replaced as a unit, never merged field by field.
        val v = buildJsonObject {
            put("item", JsonPrimitive(r.item))
            put("at", JsonPrimitive(r.at))
            put("g", JsonPrimitive(r.grade.value))
            // `ms` is omitted when null, and `reviews()` then reads it as null.
            r.ms?.let { put("ms", JsonPrimitive(it)) }
        }
        set("review", id, "v", v)
    }

    /**
     * Reviews are returned in map order, unsorted.
     */
    fun reviews(): List<Review> = store.read { r ->
        r.entities("review").values.mapNotNull { f ->
            val o = f["v"] as? JsonObject ?: return@mapNotNull null
            // The grade is matched by its numeric value; a review with an unknown or missing grade
            // is dropped.
            val grade = Grade.entries.firstOrNull { it.value.toLong() == long(o, "g") }
                ?: return@mapNotNull null
            // A missing item drops the review, and a missing time reads as 0.
            Review(str(o, "item") ?: return@mapNotNull null, long(o, "at") ?: 0, grade, long(o, "ms"))
        }
    }

    /** Recent commit marks per pair, for pairs that have any. */
    fun gymHistory(): Map<String, String> = store.read { r ->
        r.entities("pair").mapNotNull { (pair, f) ->
            val rec = ((f["gymStats"] as? JsonObject)?.get("r") as? JsonPrimitive)?.contentOrNull
            // Pairs with no marks or an empty mark string are left out of the map.
            if (rec.isNullOrEmpty()) null else pair to rec
        }.toMap()
    }

    // ── Algorithms ───────────────────────────────────────────────────────────────

    /** A missing or unknown status reads as `NEW`; a blank choice as null. */
    fun algPrefs(): Map<String, Pair<AlgStatus, String?>> = store.read { r ->
        r.entities("alg").mapValues { (_, f) ->
            (AlgStatus.entries.firstOrNull { it.name == str(f, "status") } ?: AlgStatus.NEW) to
                str(f, "alg")?.takeIf { it.isNotBlank() }
        }
    }

    /**
     * The status is stored by enum name; `algPrefs` maps unknown names back to `NEW`.
     */
    fun setAlgStatus(id: String, status: AlgStatus) =
        store.transact { set("alg", id, "status", status.name) }

    /**
     * Null or blank choices both read back as null in `algPrefs`.
     */
    fun setAlgChoice(id: String, alg: String?) =
        store.transact { set("alg", id, "alg", alg) }

    // ── Blindfolded ─────────────────────────────────────────────────────────────

    fun bldSetup(): BldSetup {
        // Each field falls back to the default setup's value when its preference is missing or
        // invalid.
        val d = BldSetup()
        // A letter scheme is accepted only when it has exactly 24 characters. Buffers must parse
        // as Int, so a stored "abc" falls back to the default.
        return BldSetup(
            rotation = pref("bld.rotation") ?: d.rotation,
            scheme = LetterScheme(
                corners = pref("bld.corners")?.takeIf { it.length == 24 } ?: d.scheme.corners,
                edges = pref("bld.edges")?.takeIf { it.length == 24 } ?: d.scheme.edges,
            ),
            cornerBuffer = pref("bld.cornerBuffer")?.toIntOrNull() ?: d.cornerBuffer,
            edgeBuffer = pref("bld.edgeBuffer")?.toIntOrNull() ?: d.edgeBuffer,
        )
    }

    /**
     * Buffers are written as strings because `bldSetup` reads every field through the
     * string-valued `pref`.
     */
    fun setBldSetup(s: BldSetup) = store.transact {
        set("prefs", "global", "bld.rotation", s.rotation)
        set("prefs", "global", "bld.corners", s.scheme.corners)
        set("prefs", "global", "bld.edges", s.scheme.edges)
        set("prefs", "global", "bld.cornerBuffer", s.cornerBuffer.toString())
        set("prefs", "global", "bld.edgeBuffer", s.edgeBuffer.toString())
    }

    fun addMemoSession(m: MemoSession, extra: Map<String, String> = emptyMap()) =
        store.transact {
            // The id comes from the session time, so two sessions with the same `at` write to one
            // entity and the later stamps win per field.
            val id = "memo-${m.at}"
            set("memo", id, "at", m.at)
            set("memo", id, "pairs", m.pairs)
            set("memo", id, "ms", m.memoMs)
            set("memo", id, "ok", m.recalled)
            // Extra fields are stored as strings on the same entity; `memoSessions` reads only the
            // four known fields.
            for ((k, v) in extra) set("memo", id, k, v)
        }

    // ── Bluetooth devices ────────────────────────────────────────────────────────

    fun devices(): List<CubeDevice> = store.read { r ->
        r.entities("device").map { (mac, f) ->
            CubeDevice(mac, str(f, "name") ?: mac, str(f, "proto") ?: "unknown")
        }
    }

    /**
     * `entities` hides only entities whose `_del` is true, so writing false makes a forgotten
     * device visible again with its new name and protocol.
     */
    fun saveDevice(d: CubeDevice) = store.transact {
        set("device", d.mac, "name", d.name)
        set("device", d.mac, "proto", d.protocol)
        set("device", d.mac, "_del", false)         // clear a tombstone when re-paired
    }

    /**
     * Only tombstones the device; its other fields stay in the replica.
     */
    fun forgetDevice(mac: String) = store.transact { delete("device", mac) }

    /**
     * Each call takes the store lock and builds the filtered `prefs` view; `bldSetup` calls this
     * five times.
     */
    fun pref(key: String): String? = store.read { r -> r.entity("prefs", "global")?.let { str(it, key) } }

    /**
     * The default applies when the prefs entity, the key, or a boolean-like value is missing.
     */
    fun boolPref(key: String, default: Boolean): Boolean =
        store.read { r -> r.entity("prefs", "global")?.let { bool(it, key) } } ?: default

    /**
     * A null value is stored as JSON null, which `pref` reads as null.
     */
    fun setPref(key: String, value: String?) = store.transact { set("prefs", "global", key, value) }

    fun setPref(key: String, value: Boolean) = store.transact { set("prefs", "global", key, value) }

    companion object {
        /** A pair's difficulty from its recent commits: mistakes weigh 1, slips half, averaged. */
        private fun difficulty(e: JsonElement?): Double? {
            // Marks come from the `r` string inside `gymStats`; a missing or empty string gives no
            // difficulty.
            val r = ((e as? JsonObject)?.get("r") as? JsonPrimitive)?.contentOrNull
            if (r.isNullOrEmpty()) return null
            // Every character counts in the denominator. For example, "mms" gives (1 + 1 + 0.5) /
            // 3 ≈ 0.83, and "mx" gives 1 / 2 = 0.5.
            return r.sumOf {
                when (it) {
                    'm' -> 1.0
                    's' -> 0.5
                    else -> 0.0
                }
            } / r.length
        }

        /** JSON form of a [WordChange], as stored in `pairHist`. */
        internal fun historyJson(w: WordChange): JsonElement = buildJsonObject {
            put("pair", JsonPrimitive(w.pair))
            // A null `from` becomes JSON null, which `parseHistory` reads back as null through
            // `str`.
            put("from", JsonPrimitive(w.from))
            put("to", JsonPrimitive(w.to))
            put("at", JsonPrimitive(w.at))
            put("src", JsonPrimitive(w.source))
        }

        /**
         * Entries that are not objects or lack a pair are dropped. A missing time reads as 0, and
         * a missing source reads as "edit", the same default `setPrimaryWord` uses.
         */
        private fun parseHistory(e: JsonElement): WordChange? {
            val o = e as? JsonObject ?: return null
            return WordChange(
                pair = str(o, "pair") ?: return null,
                from = str(o, "from"),
                to = str(o, "to"),
                at = long(o, "at") ?: 0,
                source = str(o, "src") ?: "edit",
            )
        }
    }
}
