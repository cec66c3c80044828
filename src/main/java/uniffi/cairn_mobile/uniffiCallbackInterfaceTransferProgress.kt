/*
 * Lets Rust call a Kotlin TransferProgress object through a Long handle looked up in
 * FfiConverterTypeTransferProgress.handleMap. The progress entry lifts both counts to ULong, calls
 * the object, and writes its Boolean into the out parameter, or reports an exception through the
 * call status. The free and clone entries remove or duplicate handles in that same map. register
 * must pass the vtable to the library before Rust can reach any entry.
 */
package uniffi.cairn_mobile

import com.sun.jna.ptr.ByteByReference

// The ForeignCallback that is passed to Rust.
internal object uniffiCallbackInterfaceTransferProgress {
    @Suppress("UNUSED_PARAMETER")
    internal object progress : UniffiCallbackInterfaceTransferProgressMethod0 {
        override fun callback(`uniffiHandle`: Long, `done`: Long, `total`: Long, uniffiOutReturn: ByteByReference, uniffiCallStatus: UniffiRustCallStatus, ) {
            // Resolves the handle Rust passed to the Kotlin object it refers to.
            val uniffiObj = FfiConverterTypeTransferProgress.handleMap.get(`uniffiHandle`)
            val makeCall = { ->
                uniffiObj.`progress`(
                        FfiConverterULong.lift(`done`),
                        FfiConverterULong.lift(`total`),
                )
            }
            val uniffiHandleSuccess = { result: Boolean ->
                uniffiOutReturn.setValue(FfiConverterBoolean.lower(result)) 
            }
            try {
                uniffiHandleSuccess(makeCall())
            } catch (e: kotlin.Exception) {
                // Report the stack trace to Rust as an unexpected error
                var trace = ""
                try {
                    // If building the trace throws, the error is still reported, just without the
                    // trace.
                    trace = e.stackTraceToString()
                } catch (_: Throwable) {
                }
                // Rust sees this code instead of a return value, so the Boolean out parameter is
                // left unset.
                uniffiCallStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
                uniffiCallStatus.error_buf = FfiConverterString.lower(trace)
            }
        }
    }

    internal object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeTransferProgress.handleMap.remove(handle)
        }
    }

    internal object uniffiClone: UniffiCallbackInterfaceClone {
        @Throws(InternalException::class)
        override fun callback(handle: Long): Long {
            return FfiConverterTypeTransferProgress.handleMap.clone(handle)
        }
    }

    /**
     * Entries follow the native vtable layout: free, clone, then progress.
     */
    internal var vtable = UniffiVTableCallbackInterfaceTransferProgress.UniffiByValue(
        uniffiFree,
        uniffiClone,
        progress,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_cairn_mobile_fn_init_callback_vtable_transferprogress(vtable)
    }
}
