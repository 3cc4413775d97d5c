/*
 * Keeps blobs in memory under a name built from fnv64 of the bytes plus the extension; a repeated
 * name overwrites.
 */
package coffee.liz.rookery.store

import coffee.liz.rookery.util.fnv64

class MemoryBlobStore : BlobStore {
    private val blobs = HashMap<String, ByteArray>()

    override fun put(bytes: ByteArray, ext: String): String {
        val name = "${fnv64(bytes)}.$ext"
        blobs[name] = bytes
        return name
    }

    override fun get(name: String): ByteArray? = blobs[name]
}
