/*
 * Passes Session objects through the buffer as 8-byte handles. lower hands out
 * value.uniffiCloneHandle(), lift wraps a received handle in a new Session, and read and write
 * move that long through the buffer.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

public object FfiConverterTypeSession: FfiConverter<Session, Long> {

    override fun lower(value: Session): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): Session {
        return Session(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): Session {
        // Handles are stored as 8 bytes.
        return lift(buf.getLong())
    }

    override fun allocationSize(value: Session) = 8UL

    override fun write(value: Session, buf: ByteBuffer) {
        // Handles are stored as 8 bytes.
        buf.putLong(lower(value))
    }
}
