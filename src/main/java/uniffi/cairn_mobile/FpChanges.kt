package uniffi.cairn_mobile

/**
 * Changes after a position of the change feed. next is the position to ask from next time; more
 * says whether further changes are waiting.
 */
data class FpChanges (
    var `updated`: List<FpItem>, 
    var `deleted`: List<kotlin.String>, 
    var `skipped`: List<FpSkipped>, 
    var `next`: kotlin.ULong, 
    var `more`: kotlin.Boolean
) {
    companion object
}
