/*
 * A Long crosses the FFI unchanged in both directions and takes 8 bytes in a RustBuffer, in the
 * buffer's byte order.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

// FfiConverter for Long (int64)

public object FfiConverterLong: FfiConverter<Long, Long> {
    override fun lift(value: Long): Long {
        return value
    }

    override fun read(buf: ByteBuffer): Long {
        return buf.getLong()
    }

    override fun lower(value: Long): Long {
        return value
    }

    override fun allocationSize(value: Long) = 8UL

    override fun write(value: Long, buf: ByteBuffer) {
        buf.putLong(value)
    }
}
