/*
 * Handles List<SkippedEntry> in a buffer as a length-prefixed sequence, with each element
 * converted by FfiConverterTypeSkippedEntry.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

object FfiConverterSequenceTypeSkippedEntry : FfiConverterRustBuffer<List<SkippedEntry>> {
    override fun read(buf: ByteBuffer): List<SkippedEntry> {
        // Advances the buffer position by 4, so the first element is read starting right after
        // this count.
        val len = buf.getInt()
        return List<SkippedEntry>(len) {
            FfiConverterTypeSkippedEntry.read(buf)
        }
    }

    /**
     * The size is 4 bytes for the count plus all element sizes, which comes to just 4 for an empty
     * list.
     */
    override fun allocationSize(value: List<SkippedEntry>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeSkippedEntry.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<SkippedEntry>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeSkippedEntry.write(it, buf)
        }
    }
}
