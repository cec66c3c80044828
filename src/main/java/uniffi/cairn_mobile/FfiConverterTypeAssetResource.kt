/*
 * Serializes an AssetResource as its seven fields laid end to end: asset, kind, idx, originalName,
 * createdSec, createdNsec, utcOffset. The buffer carries no field tags, so reading depends only on
 * position. read, allocationSize and write must therefore keep this exact order.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

public object FfiConverterTypeAssetResource: FfiConverterRustBuffer<AssetResource> {
  override fun read(buf: ByteBuffer): AssetResource {
    return AssetResource(
      FfiConverterString.read(buf),
      FfiConverterInt.read(buf),
      FfiConverterUInt.read(buf),
      FfiConverterString.read(buf),
      FfiConverterLong.read(buf),
      FfiConverterUInt.read(buf),
      FfiConverterInt.read(buf),
      )
  }

  /**
   * This can exceed the bytes write actually uses, because each string term counts 3 bytes per
   * UTF-16 code unit plus its 4-byte length.
   */
  override fun allocationSize(value: AssetResource) = (
      FfiConverterString.allocationSize(value.`asset`) +
      FfiConverterInt.allocationSize(value.`kind`) +
      FfiConverterUInt.allocationSize(value.`idx`) +
      FfiConverterString.allocationSize(value.`originalName`) +
      FfiConverterLong.allocationSize(value.`createdSec`) +
      FfiConverterUInt.allocationSize(value.`createdNsec`) +
      FfiConverterInt.allocationSize(value.`utcOffset`)
  )

  override fun write(value: AssetResource, buf: ByteBuffer) {
    FfiConverterString.write(value.`asset`, buf)
    FfiConverterInt.write(value.`kind`, buf)
    FfiConverterUInt.write(value.`idx`, buf)
    FfiConverterString.write(value.`originalName`, buf)
    FfiConverterLong.write(value.`createdSec`, buf)
    FfiConverterUInt.write(value.`createdNsec`, buf)
    FfiConverterInt.write(value.`utcOffset`, buf)
  }
}
