/*
 * Serializes an Entry as eleven fields laid end to end in a fixed order, from object and revision
 * through target. read, allocationSize and write walk the same sequence, so any mismatch shifts
 * every later field. name goes through FfiConverterByteArray while display is a String, and size
 * and target use the optional converters.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

public object FfiConverterTypeEntry: FfiConverterRustBuffer<Entry> {
  override fun read(buf: ByteBuffer): Entry {
    // Arguments are evaluated left to right, so the buffer position advances one field at a time
    // in the same order write uses.
    return Entry(
      FfiConverterString.read(buf),
      FfiConverterString.read(buf),
      FfiConverterTypeEntryKind.read(buf),
      FfiConverterByteArray.read(buf),
      FfiConverterString.read(buf),
      FfiConverterBoolean.read(buf),
      FfiConverterOptionalULong.read(buf),
      FfiConverterLong.read(buf),
      FfiConverterUInt.read(buf),
      FfiConverterUInt.read(buf),
      FfiConverterOptionalString.read(buf),
      )
  }

  /**
   * The string terms overestimate, so this total can exceed what write fills.
   */
  override fun allocationSize(value: Entry) = (
      FfiConverterString.allocationSize(value.`object`) +
      FfiConverterString.allocationSize(value.`revision`) +
      FfiConverterTypeEntryKind.allocationSize(value.`kind`) +
      FfiConverterByteArray.allocationSize(value.`name`) +
      FfiConverterString.allocationSize(value.`display`) +
      FfiConverterBoolean.allocationSize(value.`utf8`) +
      FfiConverterOptionalULong.allocationSize(value.`size`) +
      FfiConverterLong.allocationSize(value.`mtimeSec`) +
      FfiConverterUInt.allocationSize(value.`mtimeNsec`) +
      FfiConverterUInt.allocationSize(value.`mode`) +
      FfiConverterOptionalString.allocationSize(value.`target`)
  )

  override fun write(value: Entry, buf: ByteBuffer) {
    FfiConverterString.write(value.`object`, buf)
    FfiConverterString.write(value.`revision`, buf)
    FfiConverterTypeEntryKind.write(value.`kind`, buf)
    FfiConverterByteArray.write(value.`name`, buf)
    FfiConverterString.write(value.`display`, buf)
    FfiConverterBoolean.write(value.`utf8`, buf)
    FfiConverterOptionalULong.write(value.`size`, buf)
    FfiConverterLong.write(value.`mtimeSec`, buf)
    FfiConverterUInt.write(value.`mtimeNsec`, buf)
    FfiConverterUInt.write(value.`mode`, buf)
    FfiConverterOptionalString.write(value.`target`, buf)
  }
}
