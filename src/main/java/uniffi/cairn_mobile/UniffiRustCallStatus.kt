/*
 * JNA structure that native calls fill to report their outcome: code 0 is success, 1 is an error
 * described in error_buf, 2 is a panic.
 */
package uniffi.cairn_mobile

import com.sun.jna.Structure

/**
 * Fields are laid out in this order in native memory, so the list must keep matching the field
 * names.
 */
@Structure.FieldOrder("code", "error_buf")
internal open class UniffiRustCallStatus : Structure() {
    /**
     * Starts at 0, so a status reads as success until the callee writes to it.
     */
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    /**
     * Any code other than 0, 1 or 2 makes all three checks false.
     */
    fun isSuccess(): Boolean {
        return code == 0.toByte()
    }

    fun isError(): Boolean {
        return code == 1.toByte()
    }

    // Code 2 signals an unexpected error (panic) on the Rust side
    fun isPanic(): Boolean {
        return code == 2.toByte()
    }

    companion object {
        fun create(code: Byte, errorBuf: RustBuffer.ByValue): UniffiRustCallStatus.ByValue {
            val callStatus = UniffiRustCallStatus.ByValue()
            callStatus.code = code
            callStatus.error_buf = errorBuf
            return callStatus
        }
    }

    class ByValue: UniffiRustCallStatus(), Structure.ByValue
}
