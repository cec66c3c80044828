/*
 * Carries a UShort as a signed Short with the same 16 bits, stored in 2 bytes of the buffer.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

// FfiConverter for UShort (uint16)

public object FfiConverterUShort: FfiConverter<UShort, Short> {
    override fun lift(value: Short): UShort {
        return value.toUShort()
    }

    /**
     * Keeps only the low 16 bits of value. For example, 65541 lifts to 5 and -1 lifts to 65535.
     */
    fun lift(value: Int): UShort {
        return value.toShort().toUShort()
    }

    override fun lower(value: UShort): Short {
        return value.toShort()
    }

    override fun allocationSize(value: UShort) = 2UL

    override fun write(value: UShort, buf: ByteBuffer) {
        buf.putShort(value.toShort())
    }

    override fun read(buf: ByteBuffer): UShort {
        return lift(buf.getShort())
    }
}
