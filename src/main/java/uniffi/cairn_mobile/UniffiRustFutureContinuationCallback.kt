/*
 * JNA callback that poll functions receive, invoked with a Long data value and a poll-result byte.
 */
package uniffi.cairn_mobile

import com.sun.jna.Callback

internal interface UniffiRustFutureContinuationCallback: Callback {
    fun callback(`data`: Long,`pollResult`: Byte,)
}
