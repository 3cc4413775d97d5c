package coffee.liz.rookery.bt

/** GATT UUIDs and keys used by the GAN Gen2, Gen3 and Gen4 smart-cube protocols. */
object GanDefinitions {

    const val GEN2_SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dc4179"
    const val GEN2_COMMAND = "28be4a4a-cd67-11e9-a32f-2a2ae2dbcce4"
    const val GEN2_STATE = "28be4cb6-cd67-11e9-a32f-2a2ae2dbcce4"

    const val GEN3_SERVICE = "8653000a-43e6-47b7-9cb0-5fc21d4ae340"
    const val GEN3_COMMAND = "8653000c-43e6-47b7-9cb0-5fc21d4ae340"
    const val GEN3_STATE = "8653000b-43e6-47b7-9cb0-5fc21d4ae340"

    const val GEN4_SERVICE = "00000010-0000-fff7-fff6-fff5fff4fff0"
    const val GEN4_COMMAND = "0000fff5-0000-1000-8000-00805f9b34fb"
    const val GEN4_STATE = "0000fff6-0000-1000-8000-00805f9b34fb"

    /** Bluetooth device-name prefixes that identify a GAN/MoYu smart cube. */
    val NAME_PREFIXES: List<String> = listOf("GAN", "MG", "AiCube")

    /** 16-byte AES key + IV. */
    class KeyIv(val key: ByteArray, val iv: ByteArray)

    /**
     * Only the low 8 bits of each Int are kept, so 0xff becomes the byte -1.
     */
    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    /** Key and IV for GAN cubes. */
    val GAN_KEY = KeyIv(
        bytes(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
        bytes(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
    )

    /** Key and IV for MoYu AI cubes. */
    val MOYU_AI_KEY = KeyIv(
        bytes(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
        bytes(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
    )

    /** A manufacturer-data company id belongs to GAN when its low byte is 0x01. */
    fun isGanCic(cic: Int) = (cic and 0xff) == 0x01

    /** Derive the 6-byte device-mac salt from "aa:bb:cc:dd:ee:ff" (bytes in reverse). */
    fun saltFromMac(mac: String): ByteArray {
        // Accepts ':', '-' or whitespace between bytes, and surrounding space is trimmed, so
        // "aa-bb-cc-dd-ee-ff" also parses.
        val parts = mac.trim().split(Regex("[:\\-\\s]+"))
        require(parts.size == 6) { "MAC must have 6 bytes: $mac" }
        // Reversed, so "aa:bb:cc:dd:ee:ff" gives FF EE DD CC BB AA. A non-hex part throws
        // NumberFormatException.
        return ByteArray(6) { parts[5 - it].toInt(16).toByte() }
    }

    /**
     * Extract the MAC from a GAN advertisement's manufacturer data. Only the
     * first 9 bytes of the payload are looked at, and the MAC is read from the
     * last 6 of those. Returns null when no GAN CIC is present or the payload
     * is too short.
     */
    fun macFromManufacturerData(data: Map<Int, ByteArray>): String? {
        // Only the first matching entry in the map's iteration order is used.
        val value = data.entries.firstOrNull { isGanCic(it.key) }?.value ?: return null
        // Anything past 9 bytes is ignored, so a longer payload yields bytes 3..8. A 6- to 8-byte
        // payload yields its own last 6 bytes.
        val encoded = value.copyOfRange(0, minOf(9, value.size))
        if (encoded.size < 6) return null
        // Walk backwards: the last 6 bytes are the MAC in little-endian order.
        return (1..6).joinToString(":") {
            // Masking keeps bytes of 0x80 and above positive. For example, trailing bytes 01 02 03
            // 04 05 06 give "06:05:04:03:02:01".
            encoded[encoded.size - it].toInt().and(0xff).toString(16).uppercase().padStart(2, '0')
        }
    }
}
