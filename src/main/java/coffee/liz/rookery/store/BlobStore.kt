package coffee.liz.rookery.store

/**
 * Content-addressed storage for binary blobs.
 */
interface BlobStore {
    /** Stash bytes under their content hash; returns the stable blob name. Idempotent. */
    fun put(bytes: ByteArray, ext: String): String
    /**
     * Null when no blob is stored under that name.
     */
    fun get(name: String): ByteArray?
}
