/*
 * JNA callback signature that takes a callback-object handle and returns a new handle to that same
 * object.
 */
package uniffi.cairn_mobile

/**
 * Called by the native side to get a second handle to the same Kotlin callback object.
 */
internal interface UniffiCallbackInterfaceClone : com.sun.jna.Callback {
    fun callback(`handle`: Long,): Long
}
