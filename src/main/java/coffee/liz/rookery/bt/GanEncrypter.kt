/*
 * Encrypts and decrypts cube packets with AES-128, using a key and IV whose first six bytes are
 * offset by a salt taken from the MAC. The secondary constructor derives that salt with
 * GanDefinitions.saltFromMac. Encrypt transforms the head 16-byte window and then the tail window,
 * and decrypt undoes them in reverse order.
 */
package coffee.liz.rookery.bt

/**
 * AES-128 packet encryption with key/IV salted by the cube's BLE MAC.
 * The first 16 bytes and the last 16 bytes of a packet are each XORed
 * with the IV and AES-encrypted in place.
 */
class GanEncrypter(
    private val aes: Aes128,
    baseKey: ByteArray,
    baseIv: ByteArray,
    salt: ByteArray,
) {
    val key: ByteArray = baseKey.copyOf()
    val iv: ByteArray = baseIv.copyOf()

    init {
        require(baseKey.size == 16) { "Key must be 16 bytes (128-bit) long" }
        require(baseIv.size == 16) { "Iv must be 16 bytes (128-bit) long" }
        require(salt.size == 6) { "Salt must be 6 bytes (48-bit) long" }
        for (i in 0 until 6) {
            // Each of the first six bytes becomes (base + salt) mod 255, with both read unsigned;
            // for example 0xFE + 0x05 = 259 gives 4.
            key[i] = (((baseKey[i].toInt() and 0xff) + (salt[i].toInt() and 0xff)) % 255).toByte()
            iv[i] = (((baseIv[i].toInt() and 0xff) + (salt[i].toInt() and 0xff)) % 255).toByte()
        }
    }

    constructor(aes: Aes128, keyIv: GanDefinitions.KeyIv, mac: String) :
        this(aes, keyIv.key, keyIv.iv, GanDefinitions.saltFromMac(mac))

    private fun encryptChunk(buf: ByteArray, off: Int) {
        val block = ByteArray(16) { (buf[off + it].toInt() xor iv[it].toInt()).toByte() }
        aes.encryptBlock(key, block).copyInto(buf, off)
    }

    private fun decryptChunk(buf: ByteArray, off: Int) {
        val enc = buf.copyOfRange(off, off + 16)
        val dec = aes.decryptBlock(key, enc)
        for (i in 0 until 16) buf[off + i] = (dec[i].toInt() xor iv[i].toInt()).toByte()
    }

    fun encrypt(data: ByteArray): ByteArray {
        require(data.size >= 16) { "Data must be at least 16 bytes long" }
        val res = data.copyOf()
        encryptChunk(res, 0)
        // For lengths 17 to 31 the tail window overlaps the head, so some bytes are encrypted
        // twice; a 16-byte packet gets one pass.
        if (res.size > 16) encryptChunk(res, res.size - 16)
        return res
    }

    fun decrypt(data: ByteArray): ByteArray {
        require(data.size >= 16) { "Data must be at least 16 bytes long" }
        val res = data.copyOf()
        // The tail is undone before the head, mirroring encrypt, so overlapping bytes come back
        // correctly.
        if (res.size > 16) decryptChunk(res, res.size - 16)
        decryptChunk(res, 0)
        return res
    }
}
