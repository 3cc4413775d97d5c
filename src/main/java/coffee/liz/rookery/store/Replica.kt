package coffee.liz.rookery.store

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** In-memory materialized view of the oplog. Rebuilt by replaying ops. */
class Replica {
    class Cell(val t: String, val v: JsonElement)

    private val data = HashMap<String, HashMap<String, HashMap<String, Cell>>>()

    /** LWW per field, comparing HLCs. Returns true if state changed. */
    fun apply(op: Op): Boolean {
        /**
         * Creates empty maps for an unseen collection and entity before the stamp check, even when
         * the op is then rejected.
         */
        val fields = data.getOrPut(op.c) { HashMap() }.getOrPut(op.id) { HashMap() }
        val cur = fields[op.f]
        /**
         * Equal stamps lose too, so replaying an already applied op changes nothing and returns
         * false.
         */
        if (cur != null && Hlc.parse(cur.t) >= op.hlc) return false
        fields[op.f] = Cell(op.t, op.v)
        return true
    }

    /** id -> field -> value, excluding soft-deleted (`_del`) entities. */
    fun entities(c: String): Map<String, Map<String, JsonElement>> =
        data[c].orEmpty()
            .filterValues { f -> (f["_del"]?.v as? JsonPrimitive)?.booleanOrNull != true }
            .mapValues { (_, f) -> f.mapValues { it.value.v } }

    fun entity(c: String, id: String): Map<String, JsonElement>? = entities(c)[id]

    /** The timestamp carried by the current value of (c, id, f), if set. */
    fun fieldStamp(c: String, id: String, f: String): String? = data[c]?.get(id)?.get(f)?.t
}
