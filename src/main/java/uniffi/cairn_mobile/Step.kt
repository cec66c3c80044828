package uniffi.cairn_mobile

/**
 * One run step with its display text.
 */
public data class Step (
    var `object`: kotlin.String, 
    var `display`: kotlin.String, 
) {
    /**
     * The empty companion lets callers attach extension functions to Step.
     */
    companion object
}
