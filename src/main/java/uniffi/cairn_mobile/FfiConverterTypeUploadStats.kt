/*
 * Converts UploadStats to and from five consecutive unsigned 8-byte counts. They are read and
 * written in the order planned, sent, done, failed, skipped.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

public object FfiConverterTypeUploadStats: FfiConverterRustBuffer<UploadStats> {
    override fun read(buf: ByteBuffer): UploadStats {
        return UploadStats(
            planned = FfiConverterULong.read(buf),
            sent = FfiConverterULong.read(buf),
            done = FfiConverterULong.read(buf),
            failed = FfiConverterULong.read(buf),
            skipped = FfiConverterULong.read(buf),
        )
    }

    /**
     * The size is always 40 bytes, from five ULong fields of 8 bytes each.
     */
    override fun allocationSize(value: UploadStats) = (
            FfiConverterULong.allocationSize(value.planned) +
            FfiConverterULong.allocationSize(value.sent) +
            FfiConverterULong.allocationSize(value.done) +
            FfiConverterULong.allocationSize(value.failed) +
            FfiConverterULong.allocationSize(value.skipped)
    )

    /**
     * Must follow the same order as read, since the counts carry no tags.
     */
    override fun write(value: UploadStats, buf: ByteBuffer) {
        FfiConverterULong.write(value.planned, buf)
        FfiConverterULong.write(value.sent, buf)
        FfiConverterULong.write(value.done, buf)
        FfiConverterULong.write(value.failed, buf)
        FfiConverterULong.write(value.skipped, buf)
    }
}
