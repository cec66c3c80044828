package uniffi.cairn_mobile

/**
 * One skipped artifact report entry.
 */
public data class SkippedEntry (
    var `folder`: kotlin.String, 
    var `object`: kotlin.String, 
    var `display`: kotlin.String, 
    var `reason`: kotlin.String, 
) {
    /**
     * The empty companion lets callers attach extension functions to SkippedEntry.
     */
    companion object
}
