/*
 * Converts Listing records to and from a ByteBuffer field by field: dir, path, entries, then
 * access. read, write and allocationSize must all follow that same order, or read decodes bytes
 * into the wrong fields.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

public object FfiConverterTypeListing : FfiConverterRustBuffer<Listing> {
  override fun read(buf: ByteBuffer): Listing =
      Listing(
          FfiConverterTypeEntry.read(buf),
          FfiConverterSequenceTypeStep.read(buf),
          FfiConverterSequenceTypeEntry.read(buf),
          FfiConverterString.read(buf),
      )

  override fun allocationSize(value: Listing) =
      (
          FfiConverterTypeEntry.allocationSize(value.`dir`) +
          FfiConverterSequenceTypeStep.allocationSize(value.`path`) +
          FfiConverterSequenceTypeEntry.allocationSize(value.`entries`) +
          FfiConverterString.allocationSize(value.`access`)
      )

  /**
   * Each write moves the buffer position forward, so each field starts where the previous one
   * ended.
   */
  override fun write(value: Listing, buf: ByteBuffer) {
      FfiConverterTypeEntry.write(value.`dir`, buf)
      FfiConverterSequenceTypeStep.write(value.`path`, buf)
      FfiConverterSequenceTypeEntry.write(value.`entries`, buf)
      FfiConverterString.write(value.`access`, buf)
  }
}
