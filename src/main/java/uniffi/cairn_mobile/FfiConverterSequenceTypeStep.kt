/*
 * Converts List<Step> to and from a buffer as a 4-byte count followed by the steps in list order,
 * each handled by FfiConverterTypeStep.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

object FfiConverterSequenceTypeStep : FfiConverterRustBuffer<List<Step>> {
    override fun read(buf: ByteBuffer): List<Step> {
        val len = buf.getInt()
        return List<Step>(len) {
            FfiConverterTypeStep.read(buf)
        }
    }

    override fun allocationSize(value: List<Step>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeStep.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Step>, buf: ByteBuffer) {
        // Writes value.size as a 32-bit int, which matches the getInt that read uses for the
        // count.
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeStep.write(it, buf)
        }
    }
}
