/*
 * Wraps FfiConverterTypeItemView for a nullable ItemView. read treats any nonzero flag byte as
 * present. allocationSize is 1 for null, else 1 plus the view's own size, and write puts the flag
 * before the view.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

/**
 * An optional value: one byte, 0 for null or 1 followed by the value.
 */
public object FfiConverterOptionalTypeItemView: FfiConverterRustBuffer<ItemView?> {
    override fun read(buf: ByteBuffer): ItemView? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeItemView.read(buf)
    }

    override fun allocationSize(value: ItemView?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeItemView.allocationSize(value)
        }
    }

    override fun write(value: ItemView?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeItemView.write(value, buf)
        }
    }
}
