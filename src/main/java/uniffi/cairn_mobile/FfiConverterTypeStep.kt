/*
 * Encodes a Step as its object string and then its display string. read passes them to the
 * constructor in that order, and allocationSize adds both encoded sizes.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

public object FfiConverterTypeStep : FfiConverterRustBuffer<Step> {
  override fun read(buf: ByteBuffer): Step =
      Step(
          FfiConverterString.read(buf),
          FfiConverterString.read(buf),
      )

  override fun allocationSize(value: Step) =
      (
          FfiConverterString.allocationSize(value.`object`) +
          FfiConverterString.allocationSize(value.`display`)
      )

  override fun write(value: Step, buf: ByteBuffer) {
      FfiConverterString.write(value.`object`, buf)
      FfiConverterString.write(value.`display`, buf)
  }
}
