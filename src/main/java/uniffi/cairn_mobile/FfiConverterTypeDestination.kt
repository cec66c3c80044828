/*
 * Reads and writes a Destination as folder, path, style and subfolders in that order, with no tags
 * between them. All three methods must keep the same sequence, and style is handled by
 * FfiConverterTypeNameStyle.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

public object FfiConverterTypeDestination: FfiConverterRustBuffer<Destination> {
  override fun read(buf: ByteBuffer): Destination {
    // Kotlin evaluates these arguments left to right, so each read consumes the next field.
    return Destination(
      FfiConverterString.read(buf),
      FfiConverterString.read(buf),
      FfiConverterTypeNameStyle.read(buf),
      FfiConverterBoolean.read(buf),
      )
  }

  override fun allocationSize(value: Destination) = (
      FfiConverterString.allocationSize(value.`folder`) +
      FfiConverterString.allocationSize(value.`path`) +
      FfiConverterTypeNameStyle.allocationSize(value.`style`) +
      FfiConverterBoolean.allocationSize(value.`subfolders`)
  )

  override fun write(value: Destination, buf: ByteBuffer) {
    FfiConverterString.write(value.`folder`, buf)
    FfiConverterString.write(value.`path`, buf)
    FfiConverterTypeNameStyle.write(value.`style`, buf)
    FfiConverterBoolean.write(value.`subfolders`, buf)
  }
}
