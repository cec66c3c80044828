/*
 * Wraps FfiConverterULong for a nullable ULong. read treats any nonzero flag byte as present.
 * allocationSize is 1 for null, else 1 plus FfiConverterULong's size, and write puts the flag
 * before the value, so zero stays distinct from null.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

/**
 * An optional value: one byte, 0 for null or 1 followed by the value.
 */
public object FfiConverterOptionalULong: FfiConverterRustBuffer<kotlin.ULong?> {
    override fun read(buf: ByteBuffer): kotlin.ULong? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterULong.read(buf)
    }

    override fun allocationSize(value: kotlin.ULong?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterULong.allocationSize(value)
        }
    }

    override fun write(value: kotlin.ULong?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterULong.write(value, buf)
        }
    }
}
