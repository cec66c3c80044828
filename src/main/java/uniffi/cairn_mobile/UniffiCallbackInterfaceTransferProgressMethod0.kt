/*
 * JNA callback signature for progress: the two counts arrive as raw longs, and the Boolean result
 * is written back as a byte into uniffiOutReturn.
 */
package uniffi.cairn_mobile

import com.sun.jna.ptr.ByteByReference

/**
 * TransferProgress.progress as the native side calls it: the result goes out through
 * uniffiOutReturn, a failure through uniffiCallStatus.
 */
internal interface UniffiCallbackInterfaceTransferProgressMethod0 : com.sun.jna.Callback {
    fun callback(`uniffiHandle`: Long,`done`: Long,`total`: Long,`uniffiOutReturn`: ByteByReference,uniffiCallStatus: UniffiRustCallStatus,)
}
