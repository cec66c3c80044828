/*
 * Wraps a native Cairn session handle and guards it with a reference counter so that the native
 * object is freed exactly when no Kotlin code still needs it. The counter starts at one for the
 * object itself. Each method call passes through callWithHandle, which raises the count for the
 * length of the call and hands the native function a freshly cloned handle. destroy or close drops
 * the object's own reference. Whichever decrement reaches zero runs the cleaner. If the object
 * becomes unreachable without being destroyed, the registered cleaner frees the handle instead.
 */
package uniffi.cairn_mobile

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * An authenticated Cairn session.
 */
public open class Session: Disposable, AutoCloseable, SessionInterface
{

    @Suppress("UNUSED_PARAMETER")
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // The clean action captures only the handle, so registering it does not keep this Session
        // reachable.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        // A zero handle marks a fake object: the clean action frees nothing, and uniffiCloneHandle
        // throws.
        this.handle = 0L
        this.cleanable = null
    }

    // If the native constructor reports a CairnException, it propagates before any Kotlin object
    // or cleaner exists.
    constructor(`server`: kotlin.String, `token`: kotlin.String, `device`: kotlin.String, `deviceName`: kotlin.String, `allowHttp`: kotlin.Boolean) :
        this(UniffiWithHandle,
    uniffiRustCallWithError(CairnException) { _status ->
    UniffiLib.uniffi_cairn_mobile_fn_constructor_session_new(FfiConverterString.lower(`server`),FfiConverterString.lower(`token`),FfiConverterString.lower(`device`),FfiConverterString.lower(`deviceName`),FfiConverterBoolean.lower(`allowHttp`),  _status)
})

    private val wasDestroyed = AtomicBoolean(false)
    // Counts the object's own reference plus every call in flight; zero means the native side has
    // been or is being freed.
    private val callCounter = AtomicLong(1)

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    val uniffiIsDestroyed: Boolean
        get() = this.wasDestroyed.get()

    override fun destroy() {
        // Only the first call releases the initial reference taken at creation.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // Example: a call in flight has raised the count to 2, and destroy lowers it to 1. The
            // call's finally block then takes it to 0 and does the cleaning.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Keep the object alive for the duration of the call; retry on concurrent updates.
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refusing at Long.MAX_VALUE keeps c + 1 from wrapping to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        try {
            // The block receives a cloned handle rather than the stored one.
            return block(this.uniffiCloneHandle())
        } finally {
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // A static nested class so the cleanup action does not capture `this`.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            // This check matches the 0L handle set by the NoHandle constructor.
            if (handle == 0L) {
                // Fake object created with `NoHandle`, nothing to free.
                return
            }
            uniffiRustCall { status ->
                UniffiLib.uniffi_cairn_mobile_fn_free_session(handle, status)
            }
        }
    }

    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_cairn_mobile_fn_clone_session(handle, status)
        }
    }

    // deviceName and server use uniffiRustCall without an error converter, so they declare no
    // CairnException.
    override fun `deviceName`(): kotlin.String =
    FfiConverterString.lift(
        callWithHandle {
    uniffiRustCall() { status ->
    UniffiLib.uniffi_cairn_mobile_fn_method_session_device_name(it,  status)
}
    }
    )
    
    /**
     * Bind to one folder.
     */
    @Throws(CairnException::class)
    override fun `folder`(`folder`: kotlin.String): Folder =
    FfiConverterTypeFolder.lift(
        callWithHandle {
    uniffiRustCallWithError(CairnException) { _status ->
    UniffiLib.uniffi_cairn_mobile_fn_method_session_folder(it, FfiConverterString.lower(`folder`),  _status)
}
    }
    )
    
    /**
     * The signed-in user.
     */
    @Throws(CairnException::class)
    override fun `me`(): Me =
    FfiConverterTypeMe.lift(
        callWithHandle {
    uniffiRustCallWithError(CairnException) { _status ->
    UniffiLib.uniffi_cairn_mobile_fn_method_session_me(it,  _status)
}
    }
    )
    
    override fun `server`(): kotlin.String =
    FfiConverterString.lift(
        callWithHandle {
    uniffiRustCall() { status ->
    UniffiLib.uniffi_cairn_mobile_fn_method_session_server(it,  status)
}
    }
    )
    
    @Throws(CairnException::class)
    override fun `sessionCookie`(): kotlin.String =
    FfiConverterString.lift(
        callWithHandle {
    uniffiRustCallWithError(CairnException) { _status ->
    UniffiLib.uniffi_cairn_mobile_fn_method_session_session_cookie(it,  _status)
}
    }
    )
    

    companion object
    
}
