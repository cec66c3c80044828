/*
 * Serializes Sent records field by field in the order object, revision, seq, name, existed. read
 * passes the constructor arguments by position, so their order must match the write order exactly.
 */
package uniffi.cairn_mobile

import java.nio.ByteBuffer

public object FfiConverterTypeSent : FfiConverterRustBuffer<Sent> {
  override fun read(buf: ByteBuffer): Sent =
      Sent(
          FfiConverterString.read(buf),
          FfiConverterString.read(buf),
          FfiConverterULong.read(buf),
          FfiConverterString.read(buf),
          FfiConverterBoolean.read(buf),
      )

  /**
   * The size is the sum of each field's converter size, worked out before writing so the buffer
   * can be allocated to fit.
   */
  override fun allocationSize(value: Sent) =
      (
          FfiConverterString.allocationSize(value.`object`) +
          FfiConverterString.allocationSize(value.`revision`) +
          FfiConverterULong.allocationSize(value.`seq`) +
          FfiConverterString.allocationSize(value.`name`) +
          FfiConverterBoolean.allocationSize(value.`existed`)
      )

  override fun write(value: Sent, buf: ByteBuffer) {
      FfiConverterString.write(value.`object`, buf)
      FfiConverterString.write(value.`revision`, buf)
      FfiConverterULong.write(value.`seq`, buf)
      FfiConverterString.write(value.`name`, buf)
      FfiConverterBoolean.write(value.`existed`, buf)
  }
}
