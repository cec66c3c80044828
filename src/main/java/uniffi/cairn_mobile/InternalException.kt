/*
 * A Kotlin exception that carries only a message and is visible within this module.
 */
package uniffi.cairn_mobile

internal class InternalException(message: String) : kotlin.Exception(message)
