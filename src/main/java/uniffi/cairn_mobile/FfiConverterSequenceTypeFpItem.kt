/*
 * Reads and writes List<FpItem> through a byte buffer. Write stores the size and then each item,
 * and read rebuilds a list of that size by reading the items back one at a time.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

object FfiConverterSequenceTypeFpItem : FfiConverterRustBuffer<List<FpItem>> {
    override fun read(buf: ByteBuffer): List<FpItem> {
        val len = buf.getInt()
        // The initializer runs for indexes 0 to len-1 in order, so items come off the buffer
        // sequentially.
        return List<FpItem>(len) {
            FfiConverterTypeFpItem.read(buf)
        }
    }

    override fun allocationSize(value: List<FpItem>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeFpItem.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<FpItem>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeFpItem.write(it, buf)
        }
    }
}
