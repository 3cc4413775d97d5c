package coffee.liz.rookery.store

/** Append-only storage the store persists ops to. Lines are ordered. */
interface LogStorage {
    /**
     * Lines keep the given order, after all earlier ones.
     */
    fun append(lines: List<String>)

    /** Lines appended since the last call, in order. */
    fun readNew(): List<String>
}
