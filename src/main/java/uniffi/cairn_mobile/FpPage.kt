package uniffi.cairn_mobile

/**
 * A file-provider listing: the items shown and the objects skipped.
 */
data class FpPage (
    var `items`: List<FpItem>, 
    var `skipped`: List<FpSkipped>
) {
    companion object
}
