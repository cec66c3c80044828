package uniffi.cairn_mobile

/**
 * The errors the library reports. The variants and their fields follow FfiConverterTypeCairnError,
 * the wire format.
 */
sealed class CairnException: kotlin.Exception() {
    
    /**
     * The server refused the request with this HTTP status.
     */
    class Refused(
        val `status`: kotlin.UShort, 
        val `reason`: kotlin.String
    ) : CairnException() {
        override val message
            get() = `reason`
    }
    
    class NotFound(
        val `reason`: kotlin.String
    ) : CairnException() {
        override val message
            get() = `reason`
    }
    
    class Unreachable(
        val `reason`: kotlin.String
    ) : CairnException() {
        override val message
            get() = `reason`
    }
    
    /**
     * The transfer was stopped, by its progress callback returning false.
     */
    class Cancelled(
    ) : CairnException() {
        override val message
            get() = "cancelled"
    }
    
    class Failed(
        val `reason`: kotlin.String
    ) : CairnException() {
        override val message
            get() = `reason`
    }
    
    /**
     * Passed as the error handler to calls that throw CairnException; it takes ownership of
     * error_buf.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<CairnException> {
        override fun lift(error_buf: RustBuffer.ByValue): CairnException = FfiConverterTypeCairnError.lift(error_buf)
    }
}
