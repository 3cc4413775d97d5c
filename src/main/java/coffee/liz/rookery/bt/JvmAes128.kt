/*
 * Encrypts or decrypts exactly one 16-byte block with AES-128 through the JDK cipher in ECB mode
 * with no padding.
 */
package coffee.liz.rookery.bt

/** Plain-JVM AES-128 ECB single-block. */
internal object JvmAes128 : Aes128 {
    /**
     * Builds a new Cipher for each call, so the object holds no state. A wrong key or block size
     * fails with IllegalArgumentException before any cipher work.
     */
    private fun run(mode: Int, key: ByteArray, block: ByteArray): ByteArray {
        require(key.size == 16 && block.size == 16) { "AES-128 needs a 16-byte key and block" }
        val c = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding")
        c.init(mode, javax.crypto.spec.SecretKeySpec(key, "AES"))
        return c.doFinal(block)
    }
    override fun encryptBlock(key: ByteArray, block: ByteArray) =
        run(javax.crypto.Cipher.ENCRYPT_MODE, key, block)
    override fun decryptBlock(key: ByteArray, block: ByteArray) =
        run(javax.crypto.Cipher.DECRYPT_MODE, key, block)
}
