/*
 * Connects Kotlin to the native cairn_mobile library through UniFFI. Before the library is used,
 * it is checked twice: the contract version must equal 30, and every exported function and
 * constructor must report its expected checksum. Outgoing calls each get a fresh
 * UniffiRustCallStatus, which the native function fills in; uniffiCheckCallStatus then reads it
 * and turns failures and panics into Kotlin exceptions. Calls coming back into Kotlin take the
 * reverse path: uniffiTraitInterfaceCall and its typed variant catch exceptions and write a status
 * code and an error buffer for the native side. The use helper and the cleaner factory manage
 * native object lifetimes.
 */
package uniffi.cairn_mobile

@Synchronized
internal fun findLibraryName(componentName: String): String {
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    return "cairn_mobile"
}

// Define FFI callback types
internal const val IDX_CALLBACK_FREE = 0
/**
 * These are outcome codes for callbacks: 0 means success, 1 a declared error and 2 an unexpected
 * error. They have the same numeric values as the UNIFFI_CALL_* byte codes further down.
 */
internal const val UNIFFI_CALLBACK_SUCCESS = 0
internal const val UNIFFI_CALLBACK_ERROR = 1
internal const val UNIFFI_CALLBACK_UNEXPECTED_ERROR = 2

/**
 * The version 30 is fixed on the Kotlin side and compared with the number the loaded library
 * reports. Any difference throws before another native function is used, so mismatched Kotlin and
 * native builds fail early instead of misreading arguments.
 */
internal fun uniffiCheckContractApiVersion(lib: IntegrityCheckingUniffiLib) {
    // Get the bindings contract version from our ComponentInterface
    val bindings_contract_version = 30
    // Get the scaffolding contract version by calling the into the dylib
    val scaffolding_contract_version = lib.ffi_cairn_mobile_uniffi_contract_version()
    if (bindings_contract_version != scaffolding_contract_version) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * Checks run in sequence, and the first mismatch throws, so later checks are skipped. The Int
 * literals are narrowed with toShort to match the native 16-bit return. Values above 32767 wrap to
 * negatives: 52794.toShort() is 52794 - 65536 = -12742, which has the same bit pattern the library
 * returns.
 */
internal fun uniffiCheckApiChecksums(lib: IntegrityCheckingUniffiLib) {
    if (lib.uniffi_cairn_mobile_checksum_func_core_version() != 52794.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_func_new_device_id() != 17218.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_transferprogress_progress() != 30477.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_folder_access() != 15018.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_folder_content_request() != 40499.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_folder_download() != 8206.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_folder_head() != 58820.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_folder_item() != 2937.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_folder_list() != 9121.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_folder_mkdir() != 13317.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_folder_name() != 10248.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_folder_put_file() != 41320.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_folder_wait_for_head() != 4830.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_folder_fp_changes() != 21107.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_folder_fp_item() != 40251.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_folder_fp_list() != 56524.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_session_device_name() != 23448.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_session_folder() != 11457.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_session_me() != 35107.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_session_server() != 48307.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_session_session_cookie() != 3799.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_store_asset_of() != 44498.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_store_by_job() != 5356.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_store_by_resource() != 54069.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_store_failed() != 6220.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_store_finish() != 16961.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_store_forget() != 16126.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_store_forget_all() != 35066.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_store_get() != 7916.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_store_get_text() != 58670.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_store_mark_sent() != 31970.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_store_not_answered() != 25059.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_store_note_skipped() != 56040.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_store_pending() != 6710.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_store_plan() != 42314.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_store_recent() != 49916.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_store_request_for() != 33214.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_store_retry() != 52468.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_store_set() != 48330.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_store_set_text() != 62660.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_store_skip() != 50597.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_store_skipped() != 14255.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_store_stats() != 46738.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_store_upload() != 45453.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_method_store_upload_now() != 13995.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // The two constructors, session_new and store_open, are checksummed as well, not only the
    // functions and methods.
    if (lib.uniffi_cairn_mobile_checksum_constructor_session_new() != 21977.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_cairn_mobile_checksum_constructor_store_open() != 37907.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * @suppress
 */
public fun uniffiEnsureInitialized() {
    // Both library objects are touched in this order. IntegrityCheckingUniffiLib is the type that
    // the contract-version and checksum checks above take as their argument.
    IntegrityCheckingUniffiLib.ensureInitialized()
    UniffiLib.ensureInitialized()
}

/**
 * These are the start value and step for handle allocation. Starting at 1 and stepping by 2 gives
 * only odd numbers: 1, 3, 5, and so on.
 */
internal const val UNIFFI_HANDLEMAP_INITIAL = 1L
internal const val UNIFFI_HANDLEMAP_DELTA = 2L

/**
 * The native function returns a RustBuffer, which is lifted into a Kotlin String only after
 * uniffiRustCall has checked the status. A native panic therefore surfaces as InternalException
 * rather than a partial string.
 */
fun coreVersion(): String {
    return FfiConverterString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_cairn_mobile_fn_func_core_version(
        _status)
})
}

/**
 * This follows the same path as coreVersion: one status per call, a status check, then the String
 * is lifted from the returned buffer.
 */
fun newDeviceId(): String {
    return FfiConverterString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_cairn_mobile_fn_func_new_device_id(
        _status)
})
}

/**
 * These byte codes are what the trait-interface helpers below write into callStatus.code. A call
 * that succeeds leaves the code as it was on entry.
 */
internal const val UNIFFI_CALL_SUCCESS = 0.toByte()
internal const val UNIFFI_CALL_ERROR = 1.toByte()
internal const val UNIFFI_CALL_UNEXPECTED_ERROR = 2.toByte()

/**
 * @suppress
 */
inline fun <T : Disposable?, R> T.use(block: (T) -> R) =
    try {
        // The block's value is the value of the whole expression. Because destroy sits in finally,
        // it runs whether the block returns or throws.
        block(this)
    } finally {
        // The nested try discards any Throwable from destroy, so a cleanup failure never replaces
        // the block's result or its exception. On a null receiver the safe call skips destroy
        // entirely.
        try {
            // N.B. our implementation is on the nullable type `Disposable?`.
            this?.destroy()
        } catch (e: Throwable) {
            // swallow
        }
    }

// Prefers java.lang.ref.Cleaner where the runtime has it, otherwise falls back to JNA's cleaner.
internal fun UniffiCleaner.Companion.create(): UniffiCleaner =
    try {
        // This call only probes whether the class can be loaded. If it is missing,
        // ClassNotFoundException selects the JNA-based cleaner instead.
        Class.forName("java.lang.ref.Cleaner")
        JavaLangRefCleaner()
    } catch (e: ClassNotFoundException) {
        UniffiJnaCleaner()
    }

internal inline fun <U, E : Exception> uniffiRustCallWithError(errorHandler: UniffiRustCallStatusErrorHandler<E>, callback: (UniffiRustCallStatus) -> U): U {
    // Each call gets a new status object, so the result of one call never leaks into the next. The
    // callback must pass this object to the native function.
    val status = UniffiRustCallStatus()
    val returnValue = callback(status)
    // The return value is captured before the check. On any non-success status the check throws
    // and that value is discarded.
    uniffiCheckCallStatus(errorHandler, status)
    return returnValue
}

// Check UniffiRustCallStatus and throw an error if the call wasn't successful
internal fun <E : Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    // Statuses are tested in the order success, error, panic, so exactly one branch decides the
    // outcome.
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        // A declared error carries a serialized error in error_buf. The handler converts it into
        // the typed exception E, which is thrown.
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // when the rust code sees a panic, it tries to construct a rustbuffer
        // with the message.  but if that code panics, then it just sends back
        // an empty buffer.
        if (status.error_buf.len > 0) {
            // A non-empty buffer holds the panic message, which is lifted as a String and becomes
            // the exception text.
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        // Any other code ends up here. For example, a code of 3 yields the message "Unknown rust
        // call status: 3".
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}

// Call a rust function that returns a plain value
internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    // The null handler is used for native functions that declare no error type, so only panics and
    // unknown codes throw here.
    return uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)
}

@Suppress("UNUSED_PARAMETER")
internal inline fun <T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    // Only Exception is caught, so an Error such as OutOfMemoryError propagates out of the
    // callback. If makeCall throws, writeReturn is never reached and no return value is written.
    try {
        writeReturn(makeCall())
    } catch(e: Exception) {
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        try {
            // The stack trace is sent back as the error text. If encoding it fails, an empty
            // string is lowered instead, so error_buf is always set once the code is 2.
            callStatus.error_buf = FfiConverterString.lower(e.stackTraceToString())
        } catch(_: Throwable) {
            callStatus.error_buf = FfiConverterString.lower("")
        }
    }
}

@Suppress("UNUSED_PARAMETER")
internal inline fun<T, reified E: Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBuffer.ByValue
) {
    try {
        writeReturn(makeCall())
    } catch(e: Exception) {
        // The reified E makes this runtime type check possible. An exception matching E is
        // reported as a declared error with its own encoding; anything else falls through to the
        // unexpected-error path. Since the catch clause takes only Exception, an E that is not an
        // Exception subtype is never matched.
        if (e is E) {
            callStatus.code = UNIFFI_CALL_ERROR
            callStatus.error_buf = lowerError(e)
        } else {
            callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
            try {
                callStatus.error_buf = FfiConverterString.lower(e.stackTraceToString())
            } catch(_: Throwable) {
                callStatus.error_buf = FfiConverterString.lower("")
            }
        }
    }
}
