package coffee.liz.rookery.bt

/** AES-128 block cipher over a 16-byte key and a 16-byte block. */
interface Aes128 {
    /**
     * Takes exactly one block, so callers handle any chaining or padding.
     */
    fun encryptBlock(key: ByteArray, block: ByteArray): ByteArray
    fun decryptBlock(key: ByteArray, block: ByteArray): ByteArray
}
