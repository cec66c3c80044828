/*
 * Serializes an FpSkipped as three strings: object, display and reason, in that order.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

public object FfiConverterTypeFpSkipped: FfiConverterRustBuffer<FpSkipped> {
    override fun read(buf: ByteBuffer): FpSkipped {
        // All three fields are strings, so a change of order in read or write would not fail but
        // would silently swap their values.
        return FpSkipped(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: FpSkipped) = (
            FfiConverterString.allocationSize(value.`object`) +
            FfiConverterString.allocationSize(value.`display`) +
            FfiConverterString.allocationSize(value.`reason`)
    )

    override fun write(value: FpSkipped, buf: ByteBuffer) {
        FfiConverterString.write(value.`object`, buf)
        FfiConverterString.write(value.`display`, buf)
        FfiConverterString.write(value.`reason`, buf)
    }
}
