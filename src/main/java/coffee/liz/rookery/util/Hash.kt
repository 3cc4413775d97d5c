/*
 * Computes 64-bit FNV-1a hashes and returns them as 16 lowercase hex digits.
 */
package coffee.liz.rookery.util

/** FNV-1a 64-bit over concatenated `\u001f`-separated strings. */
fun fnv64(vararg parts: String): String {
  var h = -3750763034362895579L
  for (i in parts.indices) {
    val p = parts[i]
    if (i > 0) {
      // Hashing the 0x1f separator between parts keeps ("ab","c") and ("a","bc") from hashing
      // alike.
      h = h xor 0x1f
      h *= 1099511628211L
    }
    for (b in p.encodeToByteArray()) {
      // Masking with 0xff stops negative bytes from sign-extending into the high bits.
      h = h xor (b.toLong() and 0xff)
      h *= 1099511628211L
    }
  }
  return h.toULong().toString(16).padStart(16, '0')
}

/** FNV-1a 64-bit over raw bytes. */
fun fnv64(bytes: ByteArray): String {
  var h = -3750763034362895579L
  for (b in bytes) {
    h = h xor (b.toLong() and 0xff)
    h *= 1099511628211L
  }
  return h.toULong().toString(16).padStart(16, '0')
}
