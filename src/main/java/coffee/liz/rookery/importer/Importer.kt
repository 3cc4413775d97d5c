/*
 * Turns parsed csTimer and letter-pair-gym exports into repository writes and reports what
 * changed. Each entry point parses the text, reads current repository state, works out what is new
 * or different, writes it inside one store transaction, then returns summary lines plus warnings.
 * csTimer records are filtered by id or MAC before writing. Letter-pair fields are compared
 * against existing pairs, while history and memo entries use derived keys so a repeated import
 * rewrites the same entities.
 */
package coffee.liz.rookery.importer

import coffee.liz.rookery.store.Repo
import coffee.liz.rookery.util.fnv64
import kotlinx.serialization.json.JsonPrimitive

/**
 * Applies the parsers' intermediate output to the repository as one transaction per import, deduplicating
 * against what's already here (the same csTimer solve can't double-count.)
 */
class Importer(private val repo: Repo) {

    data class Summary(val lines: List<String>, val warnings: List<String> = emptyList())

    fun csTimer(text: String): Summary {
        val r = CsTimerImport.parse(text)
        /**
         * Existing keys are collected once before the transaction, and only records whose key is
         * absent are written below.
         */
        val existingSessions = repo.sessions().mapTo(HashSet()) { it.id }
        val existingSolves = repo.solves().mapTo(HashSet()) { it.id }
        val existingDevices = repo.devices().mapTo(HashSet()) { it.mac }

        val newSessions = r.sessions.filter { it.id !in existingSessions }
        val newSolves = r.solves.filter { it.id !in existingSolves }
        val newDevices = r.devices.filter { it.mac !in existingDevices }

        repo.store.transact { val tx = this
            for (s in newSessions) {
                tx["session", s.id, "name"] = s.name
                tx["session", s.id, "event"] = s.event.id
                tx["session", s.id, "created"] = s.createdAt
            }
            for (s in newSolves) with(repo) { tx.writeSolve(s) }
            for (d in newDevices) {
                tx["device", d.mac, "name"] = d.name
                tx["device", d.mac, "proto"] = d.protocol
            }
        }
        /**
         * With 5 parsed solves, 3 of them new (2 in event A, 1 in event B), the first line reads
         * "3 new solves (2 A, 1 B), 2 already here"; listOfNotNull drops the device line when no
         * device is new.
         */
        return Summary(listOfNotNull(
            "${newSolves.size} new solves" +
                newSolves.groupingBy { it.event.short }.eachCount()
                    .entries.joinToString { "${it.value} ${it.key}" }
                    .let { if (it.isEmpty()) "" else " ($it)" } +
                ", ${r.solves.size - newSolves.size} already here",
            "${newSessions.size} new sessions",
            "${newSolves.count { it.moves != null }} with smart-cube reconstructions",
            newDevices.takeIf { it.isNotEmpty() }?.let { "remembered smart cube ${it.joinToString { d -> d.mac }}" },
        ), r.warnings)
    }

    fun letterPairGym(text: String, image: (String) -> ByteArray?): Summary {
        val r = LetterPairGymImport.parse(text)
        val existing = repo.letterPairs()
        val warnings = ArrayList<String>()

        // Images go into the blob store first; the entity gets a reference to the stored blob.
        var images = 0
        val blobByPair = r.images.mapNotNull { (pair, path) ->
            val bytes = image(path)
            // A missing image becomes a warning and its pair is skipped; a path without a dot is
            // stored with extension jpg.
            if (bytes == null) { warnings.add("$pair: image $path missing from export"); null }
            else pair to repo.store.blobs.put(bytes, path.substringAfterLast('.', "jpg").lowercase())
        }.toMap()

        repo.store.transact { val tx = this
            for ((pair, word) in r.words) {
                val cur = existing[pair]
                // Primary is written only when it differs, and each word not yet known gets its
                // own w:-prefixed flag, so words accumulate rather than replace.
                if (cur?.primary != word) tx["pair", pair, "primary"] = word
                if (cur == null || word !in cur.words) tx["pair", pair, "w:$word"] = true
            }
            for ((pair, note) in r.notes) {
                if (existing[pair]?.note != note) tx["pair", pair, "note"] = note
            }
            for ((pair, blob) in blobByPair) {
                // Counts only pairs whose stored blob reference changed.
                if (existing[pair]?.image != blob) { tx["pair", pair, "image"] = blob; images++ }
            }
            for (h in r.history) {
                // dedupe identical history entries (re-importing the same export).
                val key = fnv64(h.pair, h.from ?: "", h.to ?: "", h.at.toString())
                tx["pairHist", key, "v"] = Repo.historyJson(h)
            }
            for ((pair, s) in r.stats) tx["pair", pair, "gymStats"] = s.raw
            for (m in r.memo) {
                // Ids come from the timestamp alone, so a re-import writes the same memo entities
                // again.
                val id = "lpg-${m.at}"
                tx["memo", id, "at"] = m.at
                tx["memo", id, "pairs"] = m.pairs
                tx["memo", id, "ms"] = m.memoMs
                tx["memo", id, "ok"] = m.recalled
            }
            r.settings?.let { tx["prefs", "global", "importedLetterPairGymSettings"] = JsonPrimitive(it.toString()) }
        }
        return Summary(listOf(
            "${r.words.size} letter pairs (${r.words.keys.count { it !in existing }} new)",
            "${r.notes.size} notes, $images images",
            "${r.history.size} word changes, practice stats for ${r.stats.size} pairs",
            "${r.memo.size} memo sessions",
        ), warnings)
    }
}
