/*
 * Lists of AssetResource keep their order across the FFI: read builds exactly count records in
 * turn with FfiConverterTypeAssetResource. allocationSize is 4 for the count plus each record's
 * size, so an empty list takes 4 bytes.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

object FfiConverterSequenceTypeAssetResource : FfiConverterRustBuffer<List<AssetResource>> {
    override fun read(buf: ByteBuffer): List<AssetResource> {
        val len = buf.getInt()
        return List<AssetResource>(len) {
            FfiConverterTypeAssetResource.read(buf)
        }
    }

    override fun allocationSize(value: List<AssetResource>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeAssetResource.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<AssetResource>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeAssetResource.write(it, buf)
        }
    }
}
