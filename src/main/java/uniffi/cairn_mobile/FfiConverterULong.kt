/*
 * Carries a ULong as a signed Long with the same 64 bits. Values above Long.MAX_VALUE turn
 * negative when lowered.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

// FfiConverter for ULong (uint64)

public object FfiConverterULong: FfiConverter<ULong, Long> {
    override fun lift(value: Long): ULong {
        // For example, -1L lifts back to 18446744073709551615.
        return value.toULong()
    }

    override fun lower(value: ULong): Long {
        return value.toLong()
    }

    override fun allocationSize(value: ULong) = 8UL

    override fun write(value: ULong, buf: ByteBuffer) {
        buf.putLong(value.toLong())
    }

    override fun read(buf: ByteBuffer): ULong {
        return lift(buf.getLong())
    }
}
