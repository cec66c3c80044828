package storage.cairn.android

import uniffi.cairn_mobile.CairnException

/**
 * The text to show for a failure: the reason the library gave, or the
 * exception's own message.
 */
fun describe(e: Throwable): String = when (e) {
    is CairnException.Refused -> e.reason
    is CairnException.NotFound -> e.reason
    is CairnException.Unreachable -> e.reason
    is CairnException.Failed -> e.reason
    is CairnException.Cancelled -> "stopped"
    else -> e.message ?: e.toString()
}
