/*
 * Encodes List<FpSkipped> as a 4-byte count followed by each element, using
 * FfiConverterTypeFpSkipped. allocationSize gives the byte total that write will fill.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

object FfiConverterSequenceTypeFpSkipped : FfiConverterRustBuffer<List<FpSkipped>> {
    override fun read(buf: ByteBuffer): List<FpSkipped> {
        val len = buf.getInt()
        return List<FpSkipped>(len) {
            FfiConverterTypeFpSkipped.read(buf)
        }
    }

    override fun allocationSize(value: List<FpSkipped>): ULong {
        val sizeForLength = 4UL
        // Sums the per-element sizes, so the total depends on each element's own encoding rather
        // than on a fixed size per element.
        val sizeForItems = value.map { FfiConverterTypeFpSkipped.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<FpSkipped>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeFpSkipped.write(it, buf)
        }
    }
}
