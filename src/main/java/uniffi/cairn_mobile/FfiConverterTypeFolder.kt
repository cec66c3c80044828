/*
 * Passes a Folder across as a 64-bit handle, either bare or written into a buffer as 8 bytes.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

public object FfiConverterTypeFolder: FfiConverter<Folder, Long> {
    override fun lower(value: Folder): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): Folder {
        return Folder(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): Folder {
        // Read goes through lift, so buffered and bare handles build a Folder the same way.
        return lift(buf.getLong())
    }

    override fun allocationSize(value: Folder) = 8UL

    override fun write(value: Folder, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
