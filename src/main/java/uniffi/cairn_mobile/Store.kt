/*
 * Store lets Kotlin code hold and call a native object through a single Long handle. Each
 * interface method goes through callWithHandle, which keeps the native object alive and hands the
 * block a handle copy from uniffiCloneHandle. The method then converts its arguments with
 * FfiConverter lower, calls the matching UniffiLib function with a status slot, and converts the
 * result with lift. The call counter starts at 1, which stands for the owner's reference; destroy
 * removes that 1, and whichever decrement reaches zero runs the cleaner that frees the native
 * object. New instances come from the companion open function.
 */
package uniffi.cairn_mobile

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Implements both Disposable and AutoCloseable, so destroy and close reach the same release path
 * and the object can be used in a Kotlin use block.
 */
public open class Store: Disposable, AutoCloseable, StoreInterface {

    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     * Wraps a handle to a Rust object; the handle is freed when this object is cleaned.
     *
     * @param withHandle An arbitrary value that will not be used.
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // The registered action gets only the Long handle, so the cleaner holds no reference back
        // to this Store.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     * This constructor can be used to instantiate a fake object without a Rust handle.
     * Calls on such an object fail, and nothing is freed for it.
     *
     * @param noHandle An arbitrary value that will not be used.
     */
    constructor(noHandle: NoHandle) {
        // Zero is the marker value: UniffiCleanAction.run skips freeing on it and
        // uniffiCloneHandle throws on it.
        this.handle = 0
        // With no cleanable, the safe calls to cleanable?.clean() do nothing when the counter
        // reaches zero.
        this.cleanable = null
    }

    /**
     * True as soon as destroy has run, even while an in-flight call still holds the counter above
     * zero and the native object is not yet freed.
     */
    val uniffiIsDestroyed: Boolean
        get() = wasDestroyed.get()

    /**
     * Example: with no call in flight the counter goes from 1 to 0 and clean runs here. With one
     * call in flight it goes from 2 to 1, and that call's finally block takes it to 0 and does the
     * cleaning.
     */
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reached only when no call holds a count, so the free never runs under an active
                // call.
                cleanable?.clean()
            }
        }
    }

    /**
     * Delegates to destroy. Repeated calls already do nothing because of destroy's compareAndSet,
     * so the lock here only makes concurrent close callers take turns.
     */
    @Synchronized
    override fun close() {
        destroy()
    }

    /**
     * Flipped once by destroy, so the owner's initial count is removed at most once.
     */
    private val wasDestroyed = AtomicBoolean(false)
    /**
     * Holds 1 for the owner plus 1 for each call in progress. Zero means the object is released,
     * and callWithHandle refuses any new call.
     */
    private val callCounter = AtomicLong(1)
    /**
     * Never passed to native methods directly. Each call receives the result of uniffiCloneHandle,
     * and the cleaner frees this value.
     */
    protected val handle: Long
    /**
     * Null only for objects built with NoHandle.
     */
    protected val cleanable: UniffiCleaner.Cleanable?

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // Reads a snapshot of the counter. The compareAndSet below succeeds only if no other
            // thread changed it in between.
            val c = this.callCounter.get()
            // Zero means destroy and every in-flight call have finished, so the native object may
            // already be freed.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Stops c + 1 from wrapping to a negative count, which would break the zero test.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // On a NoHandle object the counter check passes, because the count is 1, but this
            // clone throws InternalException. The finally block still gives back the count.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Happens when destroy ran during this call: destroy left the count at 1, and this
                // decrement frees the object on the calling thread.
                cleanable?.clean()
            }
        }
    }

    // A nested class rather than a closure, so the cleanable's action holds no reference to `this`.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        /**
         * Runs when the object is cleaned, and receives only the handle value captured at
         * registration.
         */
        override fun run() {
            if (handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't try to free.
                return;
            }
            // Uses uniffiRustCall rather than the CairnException variant, so a failed free does
            // not become a typed CairnException.
            uniffiRustCall() { status ->
                UniffiLib.uniffi_cairn_mobile_fn_free_store(handle, status)
            }
        }
    }

    /**
     * Returns a new handle from the native clone function for each call. The stored handle stays
     * owned by this object.
     */
    public fun uniffiCloneHandle(): Long {
        if (handle == 0.toLong()) {
            // The message names NoHandle because only that constructor sets the handle to zero.
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_cairn_mobile_fn_clone_store(handle, status)
        }
    }

    /**
     * This pattern holds for every method below. The native call runs inside callWithHandle, with
     * `it` as the cloned handle. An error status becomes CairnException, and the lift in .let runs
     * after the count has already been given back.
     */
    @Throws(CairnException::class)override fun assetOf(`folder`: kotlin.String,`object`: kotlin.String): kotlin.String? =
        callWithHandle {
            uniffiRustCallWithError(CairnException) { _status ->
                UniffiLib.uniffi_cairn_mobile_fn_method_store_asset_of(
                    it,
                    FfiConverterString.lower(`folder`),
                    FfiConverterString.lower(`object`),
                    _status
                )
            }
        }.let {
            // The optional converter returns null when the native side reports no value.
            FfiConverterOptionalString.lift(it)
        }


    /**
     * Returns null when the lifted optional is empty.
     */
    @Throws(CairnException::class)override fun `byJob`(`job`: kotlin.String): Upload? =
        callWithHandle {
            uniffiRustCallWithError(CairnException) { _status ->
                UniffiLib.uniffi_cairn_mobile_fn_method_store_by_job(
                    it,
                    FfiConverterString.lower(`job`),
                    _status
                )
            }
        }.let {
            FfiConverterOptionalTypeUpload.lift(it)
        }


    /**
     * Each argument uses its own converter; idx goes through the unsigned UInt converter, and kind
     * through the signed Int one.
     */
    @Throws(CairnException::class)override fun `byResource`(`asset`: kotlin.String, `kind`: kotlin.Int, `idx`: kotlin.UInt): Upload? =
        callWithHandle {
            uniffiRustCallWithError(CairnException) { _status ->
                UniffiLib.uniffi_cairn_mobile_fn_method_store_by_resource(
                    it,
                    FfiConverterString.lower(`asset`),
                    FfiConverterInt.lower(`kind`),
                    FfiConverterUInt.lower(`idx`),
                    _status
                )
            }
        }.let {
            FfiConverterOptionalTypeUpload.lift(it)
        }


    /**
     * The limit is passed to the native call as given. Whatever size the returned list has comes
     * from the lifted sequence.
     */
    @Throws(CairnException::class)override fun `failed`(`limit`: kotlin.UInt): List<Upload> =
        callWithHandle {
            uniffiRustCallWithError(CairnException) { _status ->
                UniffiLib.uniffi_cairn_mobile_fn_method_store_failed(
                    it,
                    FfiConverterUInt.lower(`limit`),
                    _status
                )
            }
        }.let {
            FfiConverterSequenceTypeUpload.lift(it)
        }


    /**
     * The headers list is lowered as one sequence value, and status is lowered with the UShort
     * converter.
     */
    @Throws(CairnException::class)override fun `finish`(`id`: kotlin.Long, `status`: UShort, `headers`: List<Header>): Upload =
        callWithHandle {
            uniffiRustCallWithError(CairnException) { _status ->
                UniffiLib.uniffi_cairn_mobile_fn_method_store_finish(
                    it,
                    FfiConverterLong.lower(`id`),
                    FfiConverterUShort.lower(`status`),
                    FfiConverterSequenceTypeHeader.lower(`headers`),
                    _status
                )
            }
        }.let {
            FfiConverterTypeUpload.lift(it)
        }


    /**
     * The Boolean is lifted from the native return value. Its meaning is decided by the native
     * side.
     */
    @Throws(CairnException::class)override fun `forget`(`id`: kotlin.Long): kotlin.Boolean =
        callWithHandle {
            uniffiRustCallWithError(CairnException) { _status ->
                UniffiLib.uniffi_cairn_mobile_fn_method_store_forget(
                    it,
                    FfiConverterLong.lower(`id`),
                    _status
                )
            }
        }.let {
            FfiConverterBoolean.lift(it)
        }


    /**
     * There is no lift step; the expression's value is whatever callWithHandle returns from the
     * error-checked call.
     */
    @Throws(CairnException::class)override fun `forgetAll`() =
        callWithHandle {
            uniffiRustCallWithError(CairnException) { _status ->
                UniffiLib.uniffi_cairn_mobile_fn_method_store_forget_all(
                    it,
                    _status
                )
            }
        }


    /**
     * A null result means the optional came back empty. An empty array would instead be a present
     * value.
     */
    @Throws(CairnException::class)override fun `get`(`key`: kotlin.String): kotlin.ByteArray? =
        callWithHandle {
            uniffiRustCallWithError(CairnException) { _status ->
                UniffiLib.uniffi_cairn_mobile_fn_method_store_get(
                    it,
                    FfiConverterString.lower(`key`),
                    _status
                )
            }
        }.let {
            FfiConverterOptionalByteArray.lift(it)
        }


    /**
     * Same key lookup shape as get, but the result is lifted as an optional String instead of
     * optional bytes.
     */
    @Throws(CairnException::class)override fun `getText`(`key`: kotlin.String): kotlin.String? =
        callWithHandle {
            uniffiRustCallWithError(CairnException) { _status ->
                UniffiLib.uniffi_cairn_mobile_fn_method_store_get_text(
                    it,
                    FfiConverterString.lower(`key`),
                    _status
                )
            }
        }.let {
            FfiConverterOptionalString.lift(it)
        }


    /**
     * job is nullable and goes through the optional String converter, so null is sent as an absent
     * value.
     */
    @Throws(CairnException::class)override fun `markSent`(`id`: kotlin.Long, `job`: kotlin.String?): Upload =
        callWithHandle {
            uniffiRustCallWithError(CairnException) { _status ->
                UniffiLib.uniffi_cairn_mobile_fn_method_store_mark_sent(
                    it,
                    FfiConverterLong.lower(`id`),
                    FfiConverterOptionalString.lower(`job`),
                    _status
                )
            }
        }.let {
            FfiConverterTypeUpload.lift(it)
        }


    /**
     * Has the same argument shape as skip: an id plus a reason string, returning one lifted
     * Upload.
     */
    @Throws(CairnException::class)override fun `notAnswered`(`id`: kotlin.Long, `reason`: kotlin.String): Upload =
        callWithHandle {
            uniffiRustCallWithError(CairnException) { _status ->
                UniffiLib.uniffi_cairn_mobile_fn_method_store_not_answered(
                    it,
                    FfiConverterLong.lower(`id`),
                    FfiConverterString.lower(`reason`),
                    _status
                )
            }
        }.let {
            FfiConverterTypeUpload.lift(it)
        }


    /**
     * The list of entries is lowered as one sequence. Like forgetAll, it has no lift step.
     */
    @Throws(CairnException::class)override fun `noteSkipped`(`entries`: List<SkippedEntry>) =
        callWithHandle {
            uniffiRustCallWithError(CairnException) { _status ->
                UniffiLib.uniffi_cairn_mobile_fn_method_store_note_skipped(
                    it,
                    FfiConverterSequenceTypeSkippedEntry.lower(`entries`),
                    _status
                )
            }
        }


    /**
     * Same limit-and-list shape as failed and recent; only the native function called differs.
     */
    @Throws(CairnException::class)override fun `pending`(`limit`: kotlin.UInt): List<Upload> =
        callWithHandle {
            uniffiRustCallWithError(CairnException) { _status ->
                UniffiLib.uniffi_cairn_mobile_fn_method_store_pending(
                    it,
                    FfiConverterUInt.lower(`limit`),
                    _status
                )
            }
        }.let {
            FfiConverterSequenceTypeUpload.lift(it)
        }


    /**
     * Both the Destination and the AssetResource list are lowered before the native call. The
     * returned sequence is lifted into Uploads.
     */
    @Throws(CairnException::class)override fun `plan`(`dest`: Destination, `resources`: List<AssetResource>): List<Upload> =
        callWithHandle {
            uniffiRustCallWithError(CairnException) { _status ->
                UniffiLib.uniffi_cairn_mobile_fn_method_store_plan(
                    it,
                    FfiConverterTypeDestination.lower(`dest`),
                    FfiConverterSequenceTypeAssetResource.lower(`resources`),
                    _status
                )
            }
        }.let {
            FfiConverterSequenceTypeUpload.lift(it)
        }


    /**
     * limit is lowered as UInt, so callers cannot pass a negative value.
     */
    @Throws(CairnException::class)override fun `recent`(`limit`: kotlin.UInt): List<Upload> =
        callWithHandle {
            uniffiRustCallWithError(CairnException) { _status ->
                UniffiLib.uniffi_cairn_mobile_fn_method_store_recent(
                    it,
                    FfiConverterUInt.lower(`limit`),
                    _status
                )
            }
        }.let {
            FfiConverterSequenceTypeUpload.lift(it)
        }


    /**
     * The Folder record is lowered with its own converter, and the result is lifted into an
     * HttpRequest.
     */
    @Throws(CairnException::class)override fun `requestFor`(`id`: kotlin.Long, `folder`: Folder): HttpRequest =
        callWithHandle {
            uniffiRustCallWithError(CairnException) { _status ->
                UniffiLib.uniffi_cairn_mobile_fn_method_store_request_for(
                    it,
                    FfiConverterLong.lower(`id`),
                    FfiConverterTypeFolder.lower(`folder`),
                    _status
                )
            }
        }.let {
            FfiConverterTypeHttpRequest.lift(it)
        }


    /**
     * Takes only an id and returns the Upload lifted from the native result.
     */
    @Throws(CairnException::class)override fun `retry`(`id`: kotlin.Long): Upload =
        callWithHandle {
            uniffiRustCallWithError(CairnException) { _status ->
                UniffiLib.uniffi_cairn_mobile_fn_method_store_retry(
                    it,
                    FfiConverterLong.lower(`id`),
                    _status
                )
            }
        }.let {
            FfiConverterTypeUpload.lift(it)
        }


    /**
     * A null value passes through the optional converter as absent. It is not turned into an empty
     * array.
     */
    @Throws(CairnException::class)override fun `set`(`key`: kotlin.String, `value`: kotlin.ByteArray?) =
        callWithHandle {
            uniffiRustCallWithError(CairnException) { _status ->
                UniffiLib.uniffi_cairn_mobile_fn_method_store_set(
                    it,
                    FfiConverterString.lower(`key`),
                    FfiConverterOptionalByteArray.lower(`value`),
                    _status
                )
            }
        }


    /**
     * The text counterpart of set; a null value is sent as absent through the optional String
     * converter.
     */
    @Throws(CairnException::class)override fun `setText`(`key`: kotlin.String, `value`: kotlin.String?) =
        callWithHandle {
            uniffiRustCallWithError(CairnException) { _status ->
                UniffiLib.uniffi_cairn_mobile_fn_method_store_set_text(
                    it,
                    FfiConverterString.lower(`key`),
                    FfiConverterOptionalString.lower(`value`),
                    _status
                )
            }
        }


    /**
     * Returns the Upload lifted from the native result after the call.
     */
    @Throws(CairnException::class)override fun `skip`(`id`: kotlin.Long, `reason`: kotlin.String): Upload =
        callWithHandle {
            uniffiRustCallWithError(CairnException) { _status ->
                UniffiLib.uniffi_cairn_mobile_fn_method_store_skip(
                    it,
                    FfiConverterLong.lower(`id`),
                    FfiConverterString.lower(`reason`),
                    _status
                )
            }
        }.let {
            FfiConverterTypeUpload.lift(it)
        }


    /**
     * Takes no arguments besides the handle, and lifts the returned sequence into SkippedEntry
     * values.
     */
    @Throws(CairnException::class)override fun `skipped`(): List<SkippedEntry> =
        callWithHandle {
            uniffiRustCallWithError(CairnException) { _status ->
                UniffiLib.uniffi_cairn_mobile_fn_method_store_skipped(
                    it,
                    _status
                )
            }
        }.let {
            FfiConverterSequenceTypeSkippedEntry.lift(it)
        }


    /**
     * The UploadStats record is lifted as one value from the native result.
     */
    @Throws(CairnException::class)override fun `stats`(): UploadStats =
        callWithHandle {
            uniffiRustCallWithError(CairnException) { _status ->
                UniffiLib.uniffi_cairn_mobile_fn_method_store_stats(
                    it,
                    _status
                )
            }
        }.let {
            FfiConverterTypeUploadStats.lift(it)
        }


    /**
     * Looks up by id and lifts a non-optional Upload, so a missing record can only surface as a
     * CairnException.
     */
    @Throws(CairnException::class)override fun `upload`(`id`: kotlin.Long): Upload =
        callWithHandle {
            uniffiRustCallWithError(CairnException) { _status ->
                UniffiLib.uniffi_cairn_mobile_fn_method_store_upload(
                    it,
                    FfiConverterLong.lower(`id`),
                    _status
                )
            }
        }.let {
            FfiConverterTypeUpload.lift(it)
        }


    /**
     * The whole native call runs inside callWithHandle, so a destroy during a long transfer only
     * lowers the count. The free waits until this call returns. progress may be null and is
     * lowered as an optional.
     */
    @Throws(CairnException::class)override fun `uploadNow`(`id`: kotlin.Long, `folder`: Folder, `file`: kotlin.String, `progress`: TransferProgress?): Upload =
        callWithHandle {
            uniffiRustCallWithError(CairnException) { _status ->
                UniffiLib.uniffi_cairn_mobile_fn_method_store_upload_now(
                    it,
                    FfiConverterLong.lower(`id`),
                    FfiConverterTypeFolder.lower(`folder`),
                    FfiConverterString.lower(`file`),
                    FfiConverterOptionalTypeTransferProgress.lower(`progress`),
                    _status
                )
            }
        }.let {
            FfiConverterTypeUpload.lift(it)
        }


    
    /**
     * Holds the only shown way to build a Store from a path.
     */
    companion object {
        

    /**
     * No callWithHandle is needed here because no handle exists yet. The returned handle is lifted
     * into a Store, and an error status becomes CairnException.
     */
    @Throws(CairnException::class)
    fun `open`(`path`: kotlin.String): Store = FfiConverterTypeStore.lift(
        uniffiRustCallWithError(CairnException) { _status ->
        UniffiLib.uniffi_cairn_mobile_fn_constructor_store_open(
            FfiConverterString.lower(`path`) ,
            _status)
        }
    )

    }
}
