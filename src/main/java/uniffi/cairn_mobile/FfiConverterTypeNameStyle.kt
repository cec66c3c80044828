/*
 * Maps each NameStyle variant to a 4-byte int equal to its ordinal plus one.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

@OptIn(ExperimentalStdlibApi::class)
object FfiConverterTypeNameStyle: FfiConverterRustBuffer<NameStyle> {
    /**
     * Reading 1 gives index 0, the first variant. Reading 0, or a number past the variant count,
     * fails the index lookup and is rethrown as a RuntimeException.
     */
    override fun read(buf: ByteBuffer) = try {
        NameStyle.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: NameStyle) = 4UL

    override fun write(value: NameStyle, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
