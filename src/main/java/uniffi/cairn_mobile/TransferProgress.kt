package uniffi.cairn_mobile

/**
 * Host-supplied transfer progress callback.
 */
public interface TransferProgress {
    
    /**
     * Reports cumulative byte progress against the total.
     */
    fun `progress`(`done`: kotlin.ULong, `total`: kotlin.ULong): kotlin.Boolean
    
    /**
     * The empty companion lets callers attach extension functions to this interface.
     */
    companion object
}
