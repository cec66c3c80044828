/*
 * Converts ItemView records to and from a ByteBuffer by handing each field to its own converter,
 * in the fixed order item, path, access.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

public object FfiConverterTypeItemView : FfiConverterRustBuffer<ItemView> {
  override fun read(buf: ByteBuffer): ItemView =
      ItemView(
          FfiConverterTypeEntry.read(buf),
          FfiConverterSequenceTypeStep.read(buf),
          FfiConverterString.read(buf),
      )

  /**
   * The size is the sum of the three field sizes, so the buffer can be sized before write runs.
   */
  override fun allocationSize(value: ItemView) =
      (
          FfiConverterTypeEntry.allocationSize(value.`item`) +
          FfiConverterSequenceTypeStep.allocationSize(value.`path`) +
          FfiConverterString.allocationSize(value.`access`)
      )

  override fun write(value: ItemView, buf: ByteBuffer) {
      FfiConverterTypeEntry.write(value.`item`, buf)
      FfiConverterSequenceTypeStep.write(value.`path`, buf)
      FfiConverterString.write(value.`access`, buf)
  }
}
