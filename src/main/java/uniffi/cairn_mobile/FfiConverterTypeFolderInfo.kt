/*
 * Serializes a FolderInfo as its folder string, optional name and access string, in that order.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

public object FfiConverterTypeFolderInfo: FfiConverterRustBuffer<FolderInfo> {
    override fun read(buf: ByteBuffer): FolderInfo {
        // Arguments are read by position, so this order must match write below; name may be
        // absent.
        return FolderInfo(
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    /**
     * The sum of the three field sizes lets a buffer of exact length be made before write.
     */
    override fun allocationSize(value: FolderInfo) = (
            FfiConverterString.allocationSize(value.`folder`) +
            FfiConverterOptionalString.allocationSize(value.`name`) +
            FfiConverterString.allocationSize(value.`access`)
    )

    override fun write(value: FolderInfo, buf: ByteBuffer) {
        FfiConverterString.write(value.`folder`, buf)
        FfiConverterOptionalString.write(value.`name`, buf)
        FfiConverterString.write(value.`access`, buf)
    }
}
