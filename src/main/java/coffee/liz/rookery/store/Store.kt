package coffee.liz.rookery.store

import coffee.liz.rookery.locked
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * The local store: transactions append field-ops to the oplog and fold
 * them into the replica. [sync] folds in ops newly found in the log.
 */
class Store(
    val nodeId: String,
    private val log: LogStorage,
    val blobs: BlobStore,
    now: () -> Long,
) {
    private val clock = HlcClock(nodeId, now)
    private val replica = Replica()
    private val lock = Any()

    private val _version = MutableStateFlow(0L)

    /** Bumps whenever the view changes. */
    val version: StateFlow<Long> = _version.asStateFlow()

    class Tx(private val clock: HlcClock) {
        internal val ops = ArrayList<Op>()

        operator fun set(c: String, id: String, f: String, v: JsonElement) {
            ops += Op(clock.tick().toString(), c, id, f, v)
        }

        // A null string is stored as JSON null, not as a removed field.
        operator fun set(c: String, id: String, f: String, v: String?) = set(c, id, f, JsonPrimitive(v))
        operator fun set(c: String, id: String, f: String, v: Number) = set(c, id, f, JsonPrimitive(v))
        operator fun set(c: String, id: String, f: String, v: Boolean) = set(c, id, f, JsonPrimitive(v))
        fun delete(c: String, id: String) = set(c, id, "_del", true)
    }

    /** Apply a local transaction: append to oplog, fold into replica, notify. */
    fun transact(block: Tx.() -> Unit) = locked(lock) {
        val tx = Tx(clock).apply(block)
        // An empty transaction writes nothing and leaves version unchanged.
        if (tx.ops.isEmpty()) return@locked
        // Ops reach the log before the replica, so a failing append leaves the view untouched.
        log.append(tx.ops.map { it.encode() })
        var changed = false
        for (op in tx.ops) if (replica.apply(op)) changed = true
        // Bumps once per transaction, and not at all if every op loses LWW.
        if (changed) _version.value += 1
    }

    /** Read the current view. */
    fun <T> read(block: (Replica) -> T): T = locked(lock) { block(replica) }

    /** Fold in new ops from the log; returns how many changed the replica. */
    fun sync(): Int = locked(lock) {
        var n = 0
        for (line in log.readNew()) {
            // Undecodable lines are skipped and not counted.
            val op = Op.decode(line) ?: continue
            // Every decoded op is observed, even one that loses, so later local stamps can order
            // after it.
            clock.observe(op.hlc)
            if (replica.apply(op)) n++
        }
        if (n > 0) _version.value += 1
        n
    }

    init {
        // Runs after the fields above exist and before any transaction ticks the clock.
        sync() // rebuild the replica from the existing log
    }
}
