/*
 * Appends lines to a list other instances may share, and a read cursor makes readNew return only
 * lines added since its previous call.
 */
package coffee.liz.rookery.store

/** In-memory log. */
class MemoryLogStorage(private val shared: MutableList<String> = mutableListOf()) : LogStorage {
    private var read = 0

    override fun append(lines: List<String>) {
        shared.addAll(lines)
    }

    override fun readNew(): List<String> {
        val fresh = shared.subList(read, shared.size).toList()
        read = shared.size
        return fresh
    }
}
