/*
 * Encodes UploadState as a 4-byte int equal to its ordinal plus one, so the first constant is 1.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

public object FfiConverterTypeUploadState: FfiConverterRustBuffer<UploadState> {
    override fun read(buf: ByteBuffer) = try {
        // A tag of 0, or one past the last constant, is out of range and rethrown as a
        // RuntimeException.
        UploadState.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: UploadState) = 4UL

    override fun write(value: UploadState, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
