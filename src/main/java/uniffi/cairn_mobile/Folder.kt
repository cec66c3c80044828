/*
 * Folder wraps a native folder object that it reaches through a Long handle, and it frees that
 * object once no caller still needs it. Each interface method goes through callWithHandle. That
 * method raises callCounter, clones the handle, passes the clone to a UniffiLib function, and
 * lifts the returned value with an FfiConverter. callCounter starts at 1 for the owner's own
 * reference. destroy or close takes that 1 away, and whichever decrement reaches zero runs the
 * clean action that frees the handle. The same clean action is registered with UniffiLib.CLEANER
 * when the object is built.
 */
package uniffi.cairn_mobile

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class Folder: Disposable, AutoCloseable, FolderInterface
{

    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // The clean action gets only the handle, so the registered cleanup holds no reference back
        // to this Folder.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * @suppress
     *
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        // A handle of 0 marks a fake object: UniffiCleanAction skips freeing it, and
        // uniffiCloneHandle throws for it.
        this.handle = 0
        this.cleanable = null
    }

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // The count is the owner's 1 plus one for each call in progress. For example, if destroy runs
    // during one call, the count goes 2 to 1, and the call's finally block then takes it to 0 and
    // cleans.
    private val callCounter: AtomicLong = AtomicLong(1)

    val uniffiIsDestroyed: Boolean
        get() = wasDestroyed.get()

    // The compareAndSet lets only the first call take away the owner's count, so later calls do
    // nothing and cannot push the counter below zero.
    override fun destroy() {
        // Only allow a single call to this method.
        // TODO: maybe we should log a warning if called more than once?
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // The handle is freed only when no call is still running; otherwise the last call
                // to finish does it.
                cleanable?.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        // close gives AutoCloseable users, such as a use block, the same single-shot destroy.
        this.destroy()
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // A count of 0 means the clean action has already run or is running, so the handle may
            // no longer be valid.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                // This guard stops c + 1 from wrapping to a negative number, which would break the
                // zero test.
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block gets a fresh clone, not this.handle. If the clone throws, as it does for a
            // fake object, the finally block still takes back the increment.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't try to free.
                return
            }
            // The free call goes through uniffiRustCall, which passes it a status argument like
            // every other native call here.
            uniffiRustCall { status ->
                UniffiLib.uniffi_cairn_mobile_fn_free_folder(handle, status)
            }
        }
    }

    fun uniffiCloneHandle(): Long {
        if (handle == 0.toLong()) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        // This runs inside callWithHandle, so the raised counter keeps the handle from being freed
        // while the clone is made.
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_cairn_mobile_fn_clone_folder(handle, status)
        }
    }

    // access and name use uniffiRustCall with no error type, unlike the methods that pass
    // CairnException to uniffiRustCallWithError.
    override fun `access`(): String =
        callWithHandle {
    FfiConverterString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_cairn_mobile_fn_method_folder_access(
        it,  _status)
}
    )
    }

    // The methods that use uniffiRustCallWithError(CairnException) can fail with CairnException,
    // and none of their results is lifted then.
    override fun `contentRequest`(`object`: String, `revision`: String): HttpRequest =
        callWithHandle {
    FfiConverterTypeHttpRequest.lift(
    uniffiRustCallWithError(CairnException) { _status ->
    UniffiLib.uniffi_cairn_mobile_fn_method_folder_content_request(
        it, FfiConverterString.lower(`object`),FfiConverterString.lower(`revision`),  _status)
}
    )
    }

    // A null progress is passed through the optional converter, and the ULong result comes back
    // through FfiConverterULong.
    override fun `download`(`object`: String, `revision`: String, `dest`: String, `size`: ULong, `progress`: TransferProgress?): ULong =
        callWithHandle {
    FfiConverterULong.lift(
    uniffiRustCallWithError(CairnException) { _status ->
    UniffiLib.uniffi_cairn_mobile_fn_method_folder_download(
        it, FfiConverterString.lower(`object`),FfiConverterString.lower(`revision`),FfiConverterString.lower(`dest`),FfiConverterULong.lower(`size`),FfiConverterOptionalTypeTransferProgress.lower(`progress`),  _status)
}
    )
    }

    override fun `head`(): ULong =
        callWithHandle {
    FfiConverterULong.lift(
    uniffiRustCallWithError(CairnException) { _status ->
    UniffiLib.uniffi_cairn_mobile_fn_method_folder_head(
        it,  _status)
}
    )
    }

    // The result goes through the optional ItemView converter, so a missing item comes back as
    // null rather than an exception.
    override fun `item`(`object`: String): ItemView? =
        callWithHandle {
    FfiConverterOptionalTypeItemView.lift(
    uniffiRustCallWithError(CairnException) { _status ->
    UniffiLib.uniffi_cairn_mobile_fn_method_folder_item(
        it, FfiConverterString.lower(`object`),  _status)
}
    )
    }

    override fun `list`(`dir`: String): Listing =
        callWithHandle {
    FfiConverterTypeListing.lift(
    uniffiRustCallWithError(CairnException) { _status ->
    UniffiLib.uniffi_cairn_mobile_fn_method_folder_list(
        it, FfiConverterString.lower(`dir`),  _status)
}
    )
    }

    override fun `mkdir`(`parent`: String, `name`: String): Entry =
        callWithHandle {
    FfiConverterTypeEntry.lift(
    uniffiRustCallWithError(CairnException) { _status ->
    UniffiLib.uniffi_cairn_mobile_fn_method_folder_mkdir(
        it, FfiConverterString.lower(`parent`),FfiConverterString.lower(`name`),  _status)
}
    )
    }

    override fun `name`(): String =
        callWithHandle {
    FfiConverterString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_cairn_mobile_fn_method_folder_name(
        it,  _status)
}
    )
    }

    // The modification time goes to the native side in two parts, whole seconds as a Long and
    // nanoseconds as a UInt.
    override fun `putFile`(`parent`: String, `name`: String, `local`: String, `mtimeSec`: Long, `mtimeNsec`: UInt, `rename`: Boolean, `progress`: TransferProgress?): Sent =
        callWithHandle {
    FfiConverterTypeSent.lift(
    uniffiRustCallWithError(CairnException) { _status ->
    UniffiLib.uniffi_cairn_mobile_fn_method_folder_put_file(
        it, FfiConverterString.lower(`parent`),FfiConverterString.lower(`name`),FfiConverterString.lower(`local`),FfiConverterLong.lower(`mtimeSec`),FfiConverterUInt.lower(`mtimeNsec`),FfiConverterBoolean.lower(`rename`),FfiConverterOptionalTypeTransferProgress.lower(`progress`),  _status)
}
    )
    }

    // The after and seconds values are lowered unchanged, and the native side produces the ULong
    // result.
    override fun `waitForHead`(`after`: ULong, `seconds`: UInt): ULong =
        callWithHandle {
    FfiConverterULong.lift(
    uniffiRustCallWithError(CairnException) { _status ->
    UniffiLib.uniffi_cairn_mobile_fn_method_folder_wait_for_head(
        it, FfiConverterULong.lower(`after`),FfiConverterUInt.lower(`seconds`),  _status)
}
    )
    }

    override fun `fpChanges`(`after`: ULong, `limit`: UInt): FpChanges =
        callWithHandle {
    FfiConverterTypeFpChanges.lift(
    uniffiRustCallWithError(CairnException) { _status ->
    UniffiLib.uniffi_cairn_mobile_fn_method_folder_fp_changes(
        it, FfiConverterULong.lower(`after`),FfiConverterUInt.lower(`limit`),  _status)
}
    )
    }

    // Like item, this lifts through an optional converter, so the result can be null.
    override fun `fpItem`(`identifier`: String): FpItem? =
        callWithHandle {
    FfiConverterOptionalTypeFpItem.lift(
    uniffiRustCallWithError(CairnException) { _status ->
    UniffiLib.uniffi_cairn_mobile_fn_method_folder_fp_item(
        it, FfiConverterString.lower(`identifier`),  _status)
}
    )
    }

    override fun `fpList`(`dir`: String): FpPage =
        callWithHandle {
    FfiConverterTypeFpPage.lift(
    uniffiRustCallWithError(CairnException) { _status ->
    UniffiLib.uniffi_cairn_mobile_fn_method_folder_fp_list(
        it, FfiConverterString.lower(`dir`),  _status)
}
    )
    }

    
    // The companion object has no members.
    companion object {
        
    }
    

}
