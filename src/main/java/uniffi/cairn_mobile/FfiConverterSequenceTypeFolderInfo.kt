/*
 * Serializes lists of FolderInfo as a count prefix plus the elements, handing each element to
 * FfiConverterTypeFolderInfo. Read must consume the bytes in the same order write produced them.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

object FfiConverterSequenceTypeFolderInfo : FfiConverterRustBuffer<List<FolderInfo>> {
    override fun read(buf: ByteBuffer): List<FolderInfo> {
        val len = buf.getInt()
        return List<FolderInfo>(len) {
            FfiConverterTypeFolderInfo.read(buf)
        }
    }

    override fun allocationSize(value: List<FolderInfo>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeFolderInfo.allocationSize(it) }.sum()
        // For example, three folders of 20 bytes each need 4 + 60 = 64 bytes.
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<FolderInfo>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeFolderInfo.write(it, buf)
        }
    }
}
