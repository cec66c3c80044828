/*
 * JNA callback signature that releases one handle to a Kotlin callback object.
 */
package uniffi.cairn_mobile

/**
 * Called by the native side when it drops a handle to a Kotlin callback object.
 */
internal interface UniffiCallbackInterfaceFree : com.sun.jna.Callback {
    fun callback(`handle`: Long,)
}
