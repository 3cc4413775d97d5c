package com.norlenex.kable

import com.norlenex.kable.btleplug.ffi.PeripheralId

class Identifier internal constructor(
    internal val ffi: PeripheralId,
) {

    /**
     * Equality and hashCode both delegate to ffi, so they stay consistent for map keys.
     */
    override fun equals(other: Any?): Boolean = other is Identifier &&
        other.ffi == ffi

    override fun hashCode(): Int = ffi.hashCode()

    override fun toString(): String = ffi.toString()
}

fun String.toIdentifier(): Identifier = Identifier(PeripheralId(this))
