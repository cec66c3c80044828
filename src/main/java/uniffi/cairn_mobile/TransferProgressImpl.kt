/*
 * Wraps a native TransferProgress object behind a counted handle, so Kotlin calls can reach it and
 * the native side frees it once. Each call goes through callWithHandle, which raises callCounter,
 * passes a cloned handle to the native call and lowers the count afterwards. destroy() drops the
 * count taken at creation. Whichever decrement reaches zero runs the cleanable, whose
 * UniffiCleanAction frees the handle. The cleaner also runs that action if the object becomes
 * unreachable before destroy() is called.
 */
package uniffi.cairn_mobile

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * A TransferProgress implemented on the native side, reached through its (even) handle.
 */
public open class TransferProgressImpl: Disposable, AutoCloseable, TransferProgress
{

    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // The clean action holds only the raw handle, so this registration does not keep the
        // object reachable.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        // Zero marks an object with no native side: uniffiCloneHandle refuses it and
        // UniffiCleanAction skips the free.
        this.handle = 0L
        // With no cleaner registration, neither destroy() nor the end of a call has anything to
        // run.
        this.cleanable = null
    }

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed = AtomicBoolean(false)
    // Starts at 1 for the reference this object owns, and each active call adds one.
    private val callCounter = AtomicLong(1)

    // This turns true as soon as destroy() runs, even while an active call still keeps the count
    // above zero.
    val uniffiIsDestroyed: Boolean
        get() = this.wasDestroyed.get()

    override fun destroy() {
        // Only the first call releases the initial reference taken at creation.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // Example: on an idle object the counter goes from 1 to 0 and cleans here; with one
            // call in flight it goes from 2 to 1, and that call's finally block does the clean.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        // This is AutoCloseable's close, so a use block releases the object; the compareAndSet in
        // destroy() makes repeated calls do nothing.
        this.destroy()
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Keep the object alive for the duration of the call; retry on concurrent updates.
        do {
            val c = this.callCounter.get()
            // Zero means the last reference has been released and the handle may already be freed.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Stops the increment below from wrapping past Long.MAX_VALUE.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        try {
            // The block receives a cloned handle, obtained while the raised count keeps this
            // object from being cleaned.
            return block(this.uniffiCloneHandle())
        } finally {
            // If destroy() ran during the call, this decrement is the one that reaches zero and
            // frees the native object.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // A static nested class so the cleanup action does not capture `this`.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0L) {
                // Fake object created with `NoHandle`, nothing to free.
                return
            }
            uniffiRustCall { status ->
                UniffiLib.uniffi_cairn_mobile_fn_free_transferprogress(handle, status)
            }
        }
    }

    // Asks the native side for another handle to the same object, and throws for a NoHandle object
    // rather than passing zero across.
    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_cairn_mobile_fn_clone_transferprogress(handle, status)
        }
    }

    // Lowers both counts to their native form, runs the native method inside callWithHandle and
    // lifts the returned byte back to a Boolean.
    override fun `progress`(`done`: kotlin.ULong, `total`: kotlin.ULong): kotlin.Boolean =
    FfiConverterBoolean.lift(
        callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_cairn_mobile_fn_method_transferprogress_progress(it, FfiConverterULong.lower(`done`),FfiConverterULong.lower(`total`),  _status)
}
    }
    )

    companion object
}
