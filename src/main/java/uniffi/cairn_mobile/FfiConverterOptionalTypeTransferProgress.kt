/*
 * Wraps FfiConverterTypeTransferProgress for an optional progress callback, such as a Watch, or
 * none. read treats any nonzero flag byte as present. Null costs one byte; otherwise the flag
 * precedes what FfiConverterTypeTransferProgress writes and is counted in allocationSize.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

/**
 * An optional value: one byte, 0 for null or 1 followed by the value.
 */
public object FfiConverterOptionalTypeTransferProgress: FfiConverterRustBuffer<TransferProgress?> {
    override fun read(buf: ByteBuffer): TransferProgress? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeTransferProgress.read(buf)
    }

    override fun allocationSize(value: TransferProgress?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeTransferProgress.allocationSize(value)
        }
    }

    override fun write(value: TransferProgress?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeTransferProgress.write(value, buf)
        }
    }
}
