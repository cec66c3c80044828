/*
 * Converts a list of Upload values to and from a buffer as a 4-byte count followed by each element
 * in order, with FfiConverterTypeUpload handling each element.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer
import kotlin.ULong

public object FfiConverterSequenceTypeUpload : FfiConverterRustBuffer<List<Upload>> {
    override fun read(buf: ByteBuffer): List<Upload> {
        val len = buf.getInt()
        return List<Upload>(len) {
            FfiConverterTypeUpload.read(buf)
        }
    }

    override fun allocationSize(value: List<Upload>): ULong {
        // The count always takes 4 bytes, so an empty list encodes to just these 4.
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeUpload.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Upload>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeUpload.write(it, buf)
        }
    }
}
