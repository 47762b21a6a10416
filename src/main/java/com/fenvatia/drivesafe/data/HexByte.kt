/*
 * Formats one byte as two lowercase hex digits; negative bytes wrap, so 10 gives "0a" and -1 gives
 * "ff".
 */
package com.fenvatia.drivesafe.data

internal object HexByte : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence {
        return "%02x".format(byte)
    }
}
