package uniffi.cairn_mobile

import java.nio.ByteBuffer

public object FfiConverterTypeTransferProgress: FfiConverter<TransferProgress, Long> {
    internal val handleMap = UniffiHandleMap<TransferProgress>()

    /**
     * Kotlin-side implementations are registered in handleMap; native-backed ones pass a cloned
     * handle instead.
     */
    override fun lower(value: TransferProgress): Long {
        return if (value is TransferProgressImpl) {
            value.uniffiCloneHandle()
        } else {
            handleMap.insert(value)
        }
    }

    override fun lift(value: Long): TransferProgress {
        // Low bit 0 marks a native handle; odd handles index handleMap, and lifting removes that
        // entry.
        return if ( (1L and value) == 0L) {
            // Even handle: wrap it in a TransferProgressImpl.
            TransferProgressImpl(UniffiWithHandle, value)
        } else {
            // Odd handle: take the object back from the handle map.
            handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer): TransferProgress {
        // Handles are stored as 8 bytes.
        return lift(buf.getLong())
    }

    override fun allocationSize(value: TransferProgress) = 8UL

    override fun write(value: TransferProgress, buf: ByteBuffer) {
        // Handles are stored as 8 bytes.
        buf.putLong(lower(value))
    }
}
