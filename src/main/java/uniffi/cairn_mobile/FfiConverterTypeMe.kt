/*
 * Encodes Me as its user string followed by its folders sequence, and decodes it in that same
 * order; allocationSize adds the two encoded sizes.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

public object FfiConverterTypeMe : FfiConverterRustBuffer<Me> {
  override fun read(buf: ByteBuffer): Me =
      Me(
          FfiConverterString.read(buf),
          FfiConverterSequenceTypeFolderInfo.read(buf),
      )

  override fun allocationSize(value: Me) =
      (
          FfiConverterString.allocationSize(value.`user`) +
          FfiConverterSequenceTypeFolderInfo.allocationSize(value.`folders`)
      )

  override fun write(value: Me, buf: ByteBuffer) {
      FfiConverterString.write(value.`user`, buf)
      FfiConverterSequenceTypeFolderInfo.write(value.`folders`, buf)
  }
}
