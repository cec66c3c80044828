/*
 * Moves List<Header> through the buffer as a count followed by headers encoded one after another
 * by FfiConverterTypeHeader.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

object FfiConverterSequenceTypeHeader : FfiConverterRustBuffer<List<Header>> {
    override fun read(buf: ByteBuffer): List<Header> {
        val len = buf.getInt()
        return List<Header>(len) {
            FfiConverterTypeHeader.read(buf)
        }
    }

    override fun allocationSize(value: List<Header>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeHeader.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Header>, buf: ByteBuffer) {
        // The count goes first because read uses it to know how many headers follow.
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeHeader.write(it, buf)
        }
    }
}
