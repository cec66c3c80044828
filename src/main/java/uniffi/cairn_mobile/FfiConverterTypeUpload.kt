/*
 * Serializes Upload records to and from a byte buffer one field at a time, handing each field to
 * the converter for its type. read, allocationSize and write must visit the same sixteen fields in
 * the same order with the same converters. The buffer holds no field names or tags, so moving one
 * field shifts every field after it. The caller uses allocationSize to size the buffer before
 * write fills it.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

public object FfiConverterTypeUpload: FfiConverterRustBuffer<Upload> {
    override fun read(buf: ByteBuffer): Upload {
        // Kotlin evaluates named arguments in the order they are written. The reads therefore run
        // top to bottom, matching the order write emits them.
        return Upload(
            id = FfiConverterLong.read(buf),
            asset = FfiConverterString.read(buf),
            kind = FfiConverterInt.read(buf),
            idx = FfiConverterUInt.read(buf),
            originalName = FfiConverterString.read(buf),
            folder = FfiConverterString.read(buf),
            path = FfiConverterString.read(buf),
            `object` = FfiConverterString.read(buf),
            revision = FfiConverterString.read(buf),
            state = FfiConverterTypeUploadState.read(buf),
            job = FfiConverterOptionalString.read(buf),
            tries = FfiConverterUInt.read(buf),
            error = FfiConverterOptionalString.read(buf),
            name = FfiConverterOptionalString.read(buf),
            seq = FfiConverterOptionalULong.read(buf),
            doneObject = FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * The total depends on the value, because strings and optional fields vary in length. idx,
     * tries and state each add a fixed 4 bytes through their converters.
     */
    override fun allocationSize(value: Upload) = (
            FfiConverterLong.allocationSize(value.id) +
            FfiConverterString.allocationSize(value.asset) +
            FfiConverterInt.allocationSize(value.kind) +
            FfiConverterUInt.allocationSize(value.idx) +
            FfiConverterString.allocationSize(value.originalName) +
            FfiConverterString.allocationSize(value.folder) +
            FfiConverterString.allocationSize(value.path) +
            FfiConverterString.allocationSize(value.`object`) +
            FfiConverterString.allocationSize(value.revision) +
            FfiConverterTypeUploadState.allocationSize(value.state) +
            FfiConverterOptionalString.allocationSize(value.job) +
            FfiConverterUInt.allocationSize(value.tries) +
            FfiConverterOptionalString.allocationSize(value.error) +
            FfiConverterOptionalString.allocationSize(value.name) +
            FfiConverterOptionalULong.allocationSize(value.seq) +
            FfiConverterOptionalString.allocationSize(value.doneObject)
    )

    /**
     * The write order must mirror read exactly. buf needs at least allocationSize(value) bytes
     * remaining, or the relative put calls overflow.
     */
    override fun write(value: Upload, buf: ByteBuffer) {
        FfiConverterLong.write(value.id, buf)
        FfiConverterString.write(value.asset, buf)
        FfiConverterInt.write(value.kind, buf)
        FfiConverterUInt.write(value.idx, buf)
        FfiConverterString.write(value.originalName, buf)
        FfiConverterString.write(value.folder, buf)
        FfiConverterString.write(value.path, buf)
        FfiConverterString.write(value.`object`, buf)
        FfiConverterString.write(value.revision, buf)
        FfiConverterTypeUploadState.write(value.state, buf)
        FfiConverterOptionalString.write(value.job, buf)
        FfiConverterUInt.write(value.tries, buf)
        FfiConverterOptionalString.write(value.error, buf)
        FfiConverterOptionalString.write(value.name, buf)
        FfiConverterOptionalULong.write(value.seq, buf)
        FfiConverterOptionalString.write(value.doneObject, buf)
    }
}
