/*
 * Turns a call's error buffer into a Kotlin error value of type E.
 */
package uniffi.cairn_mobile

/**
 * @suppress
 * */
interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E
}
