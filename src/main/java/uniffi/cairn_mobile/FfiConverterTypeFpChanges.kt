/*
 * Serializes an FpChanges value as updated items, deleted strings, skipped entries, an unsigned
 * 64-bit next value and a more flag, each handled by its own converter in one fixed order.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

public object FfiConverterTypeFpChanges: FfiConverterRustBuffer<FpChanges> {
    override fun read(buf: ByteBuffer): FpChanges {
        // Constructor arguments follow the sequence write uses, so swapping any two would misread
        // the stream.
        return FpChanges(
            FfiConverterSequenceTypeFpItem.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterSequenceTypeFpSkipped.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * Each list's size comes from its sequence converter, so the total grows with the list
     * contents.
     */
    override fun allocationSize(value: FpChanges) = (
            FfiConverterSequenceTypeFpItem.allocationSize(value.`updated`) +
            FfiConverterSequenceString.allocationSize(value.`deleted`) +
            FfiConverterSequenceTypeFpSkipped.allocationSize(value.`skipped`) +
            FfiConverterULong.allocationSize(value.`next`) +
            FfiConverterBoolean.allocationSize(value.`more`)
    )

    override fun write(value: FpChanges, buf: ByteBuffer) {
        FfiConverterSequenceTypeFpItem.write(value.`updated`, buf)
        FfiConverterSequenceString.write(value.`deleted`, buf)
        FfiConverterSequenceTypeFpSkipped.write(value.`skipped`, buf)
        FfiConverterULong.write(value.`next`, buf)
        FfiConverterBoolean.write(value.`more`, buf)
    }
}
