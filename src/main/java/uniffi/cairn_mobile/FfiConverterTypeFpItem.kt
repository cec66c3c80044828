/*
 * Serializes an FpItem as eleven fields in a fixed order: three strings, a directory flag, size,
 * modification seconds and nanoseconds, mode, two byte arrays and a writable flag. Read,
 * allocationSize and write each walk the same list, so a field added to one must be added to all
 * three at the same position.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

public object FfiConverterTypeFpItem: FfiConverterRustBuffer<FpItem> {
    override fun read(buf: ByteBuffer): FpItem {
        // Arguments map by position, not by name, so the two UInt reads are mtimeNsec then mode,
        // and the two byte arrays are contentVersion then metadataVersion.
        return FpItem(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterLong.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * mtimeSec uses the signed Long converter while size uses ULong, so a time before the epoch
     * can be held as a negative.
     */
    override fun allocationSize(value: FpItem) = (
            FfiConverterString.allocationSize(value.`identifier`) +
            FfiConverterString.allocationSize(value.`parent`) +
            FfiConverterString.allocationSize(value.`filename`) +
            FfiConverterBoolean.allocationSize(value.`isDir`) +
            FfiConverterULong.allocationSize(value.`size`) +
            FfiConverterLong.allocationSize(value.`mtimeSec`) +
            FfiConverterUInt.allocationSize(value.`mtimeNsec`) +
            FfiConverterUInt.allocationSize(value.`mode`) +
            FfiConverterByteArray.allocationSize(value.`contentVersion`) +
            FfiConverterByteArray.allocationSize(value.`metadataVersion`) +
            FfiConverterBoolean.allocationSize(value.`writable`)
    )

    override fun write(value: FpItem, buf: ByteBuffer) {
        FfiConverterString.write(value.`identifier`, buf)
        FfiConverterString.write(value.`parent`, buf)
        FfiConverterString.write(value.`filename`, buf)
        FfiConverterBoolean.write(value.`isDir`, buf)
        FfiConverterULong.write(value.`size`, buf)
        FfiConverterLong.write(value.`mtimeSec`, buf)
        FfiConverterUInt.write(value.`mtimeNsec`, buf)
        FfiConverterUInt.write(value.`mode`, buf)
        FfiConverterByteArray.write(value.`contentVersion`, buf)
        FfiConverterByteArray.write(value.`metadataVersion`, buf)
        FfiConverterBoolean.write(value.`writable`, buf)
    }
}
