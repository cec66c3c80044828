/*
 * Serializes SkippedEntry as four strings in the fixed order folder, object, display, reason, and
 * reads them back by position.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

public object FfiConverterTypeSkippedEntry : FfiConverterRustBuffer<SkippedEntry> {
  /**
   * All four fields have the same type, so a mismatched order would not fail. It would silently
   * put, for example, the reason text into display.
   */
  override fun read(buf: ByteBuffer): SkippedEntry =
      SkippedEntry(
          FfiConverterString.read(buf),
          FfiConverterString.read(buf),
          FfiConverterString.read(buf),
          FfiConverterString.read(buf),
      )

  override fun allocationSize(value: SkippedEntry) =
      (
          FfiConverterString.allocationSize(value.`folder`) +
          FfiConverterString.allocationSize(value.`object`) +
          FfiConverterString.allocationSize(value.`display`) +
          FfiConverterString.allocationSize(value.`reason`)
      )

  override fun write(value: SkippedEntry, buf: ByteBuffer) {
      FfiConverterString.write(value.`folder`, buf)
      FfiConverterString.write(value.`object`, buf)
      FfiConverterString.write(value.`display`, buf)
      FfiConverterString.write(value.`reason`, buf)
  }
}
