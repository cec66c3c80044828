package uniffi.cairn_mobile

import java.nio.ByteBuffer
import kotlin.ULong

public object FfiConverterTypeCairnError : FfiConverterRustBuffer<CairnException> {
    override fun read(buf: ByteBuffer): CairnException {
        // The leading Int selects the variant, and its tags 1 to 5 must agree with write and with
        // the native side. Any other tag throws.
        return when(buf.getInt()) {
            // status is read before reason, the same order that write uses.
            1 -> CairnException.Refused(
                FfiConverterUShort.read(buf),
                FfiConverterString.read(buf),
                )
            2 -> CairnException.NotFound(
                FfiConverterString.read(buf),
                )
            3 -> CairnException.Unreachable(
                FfiConverterString.read(buf),
                )
            // Cancelled has no fields, so only its tag is present in the buffer.
            4 -> CairnException.Cancelled()
            5 -> CairnException.Failed(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: CairnException): ULong {
        // As a returned expression, this when must cover every variant. Each one costs four bytes
        // for its tag, and Cancelled costs nothing more.
        return when(value) {
            is CairnException.Refused -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL +
                FfiConverterUShort.allocationSize(value.`status`) +
                FfiConverterString.allocationSize(value.`reason`)
            )
            is CairnException.NotFound -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL +
                FfiConverterString.allocationSize(value.`reason`)
            )
            is CairnException.Unreachable -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL +
                FfiConverterString.allocationSize(value.`reason`)
            )
            is CairnException.Cancelled -> 4UL
            is CairnException.Failed -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL +
                FfiConverterString.allocationSize(value.`reason`)
            )
        }
    }

    override fun write(value: CairnException, buf: ByteBuffer) {
        when(value) {
            is CairnException.Refused -> {
                // These tag numbers must match read. Changing one here alone breaks decoding of
                // that variant and leaves the fields after it misread.
                buf.putInt(1)
                FfiConverterUShort.write(value.`status`, buf)
                FfiConverterString.write(value.`reason`, buf)
                Unit
            }
            is CairnException.NotFound -> {
                buf.putInt(2)
                FfiConverterString.write(value.`reason`, buf)
                Unit
            }
            is CairnException.Unreachable -> {
                buf.putInt(3)
                FfiConverterString.write(value.`reason`, buf)
                Unit
            }
            is CairnException.Cancelled -> {
                buf.putInt(4)
                Unit
            }
            is CairnException.Failed -> {
                buf.putInt(5)
                FfiConverterString.write(value.`reason`, buf)
                Unit
            }
        }
    }

}
