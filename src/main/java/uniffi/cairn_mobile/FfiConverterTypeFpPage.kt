/*
 * Serializes an FpPage as its item list followed by its skipped list, each through the sequence
 * converter for that element type.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

public object FfiConverterTypeFpPage: FfiConverterRustBuffer<FpPage> {
    override fun read(buf: ByteBuffer): FpPage {
        // Items must be read before skipped entries to match write, or the bytes of the two lists
        // would be misparsed.
        return FpPage(
            FfiConverterSequenceTypeFpItem.read(buf),
            FfiConverterSequenceTypeFpSkipped.read(buf),
        )
    }

    override fun allocationSize(value: FpPage) = (
            FfiConverterSequenceTypeFpItem.allocationSize(value.`items`) +
            FfiConverterSequenceTypeFpSkipped.allocationSize(value.`skipped`)
    )

    override fun write(value: FpPage, buf: ByteBuffer) {
        FfiConverterSequenceTypeFpItem.write(value.`items`, buf)
        FfiConverterSequenceTypeFpSkipped.write(value.`skipped`, buf)
    }
}
