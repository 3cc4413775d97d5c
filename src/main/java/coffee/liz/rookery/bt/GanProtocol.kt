package coffee.liz.rookery.bt

private val FACES = "URFDLB"

/**
 * Only direction 1 gives a prime. Face must be 0 to 5.
 */
internal fun moveName(face: Int, direction: Int): String = "${FACES[face]}${if (direction == 1) "'" else ""}"

/**
 * Each head value keeps only its low byte, and the rest of the message stays zero.
 */
internal fun msgOf(size: Int, vararg head: Int): ByteArray =
    ByteArray(size).also { b -> head.forEachIndexed { i, v -> b[i] = v.toByte() } }

// GAN encodes orientation values as unsigned 16-bit with the sign in the top bit.
// Fold into [-1, 1].
private fun signed15(q: Int): Double = (1 - (q shr 15) * 2) * (q and 0x7FFF) / 32767.0

/**
 * Sign-magnitude nibble: bit 3 is the sign and the low three bits are the magnitude, so 0b1010
 * gives -2.
 */
private fun signed3(v: Int): Int = (1 - (v shr 3) * 2) * (v and 0b111)

/** Decodes corner-permutation, corner-orientation, edge-permutation, edge-orientation runs. */
internal fun readState(r: GanBitReader, cpAt: Int, coAt: Int, epAt: Int, eoAt: Int): CubeState {
    // Only 7 corners and 11 edges are read. GanFacelets.complete gets these partial lists.
    val cp = List(7) { r.bits(cpAt + it * 3, 3) }
    val co = List(7) { r.bits(coAt + it * 2, 2) }
    val ep = List(11) { r.bits(epAt + it * 4, 4) }
    val eo = List(11) { r.bits(eoAt + it, 1) }
    return GanFacelets.complete(cp, co, ep, eo)
}

// Builds the facelets event from a decoded cube state.
internal fun facelets(state: CubeState, serial: Int): SmartCubeEvent.Facelets =
    SmartCubeEvent.Facelets(GanFacelets.toKociemba(state), serial, state)

/**
 * The W component comes first in the message, followed by X, Y and Z, then three 4-bit velocity
 * nibbles from bit 64.
 */
internal fun gyro(r: GanBitReader, at: Int): SmartCubeEvent.Gyro = SmartCubeEvent.Gyro(
    quaternion = Quaternion(signed15(r.bits(at + 16, 16)), signed15(r.bits(at + 32, 16)), signed15(r.bits(at + 48, 16)), signed15(r.bits(at, 16))),
    velocity = AngularVelocity(signed3(r.bits(at + 64, 4)), signed3(r.bits(at + 68, 4)), signed3(r.bits(at + 72, 4))),
)
