/*
 * Converts a list of Entry values to and from a byte buffer as a 4-byte element count followed by
 * each element, encoded in list order by FfiConverterTypeEntry.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

object FfiConverterSequenceTypeEntry : FfiConverterRustBuffer<List<Entry>> {
    override fun read(buf: ByteBuffer): List<Entry> {
        val len = buf.getInt()
        return List<Entry>(len) {
            FfiConverterTypeEntry.read(buf)
        }
    }

    override fun allocationSize(value: List<Entry>): ULong {
        // An empty list still takes these 4 bytes, holding a count of zero.
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeEntry.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Entry>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeEntry.write(it, buf)
        }
    }
}
