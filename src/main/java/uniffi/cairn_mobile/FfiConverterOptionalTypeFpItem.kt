/*
 * Wraps FfiConverterTypeFpItem for a nullable FpItem. read treats any nonzero flag byte as
 * present. allocationSize is 1 for null, else 1 plus the item's own size, and write puts the flag
 * before the item.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

/**
 * An optional value: one byte, 0 for null or 1 followed by the value.
 */
public object FfiConverterOptionalTypeFpItem: FfiConverterRustBuffer<FpItem?> {
    override fun read(buf: ByteBuffer): FpItem? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeFpItem.read(buf)
    }

    override fun allocationSize(value: FpItem?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeFpItem.allocationSize(value)
        }
    }

    override fun write(value: FpItem?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeFpItem.write(value, buf)
        }
    }
}
