/*
 * Wraps FfiConverterTypeUpload for a nullable Upload. read treats any nonzero flag byte as
 * present. allocationSize is 1 for null, else 1 plus the upload's own size, and write puts the
 * flag before the upload.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

/**
 * An optional value: one byte, 0 for null or 1 followed by the value.
 */
public object FfiConverterOptionalTypeUpload: FfiConverterRustBuffer<Upload?> {
    override fun read(buf: ByteBuffer): Upload? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeUpload.read(buf)
    }

    override fun allocationSize(value: Upload?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeUpload.allocationSize(value)
        }
    }

    override fun write(value: Upload?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeUpload.write(value, buf)
        }
    }
}
