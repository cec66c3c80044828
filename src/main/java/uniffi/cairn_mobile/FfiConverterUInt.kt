/*
 * Carries a UInt as a signed Int with the same 32 bits. Values above Int.MAX_VALUE turn negative
 * when lowered.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

// FfiConverter for UInt (uint32)

public object FfiConverterUInt: FfiConverter<UInt, Int> {
    override fun lift(value: Int): UInt {
        // For example, -1 lifts back to 4294967295.
        return value.toUInt()
    }

    override fun lower(value: UInt): Int {
        return value.toInt()
    }

    override fun allocationSize(value: UInt) = 4UL

    override fun write(value: UInt, buf: ByteBuffer) {
        buf.putInt(value.toInt())
    }

    override fun read(buf: ByteBuffer): UInt {
        return lift(buf.getInt())
    }
}
