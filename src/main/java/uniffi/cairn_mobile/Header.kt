/*
 * As a data class, two headers are equal when name and value match.
 */
package uniffi.cairn_mobile

/**
 * One HTTP header.
 */
data class Header (
    var `name`: kotlin.String, 
    var `value`: kotlin.String
) {
    companion object
}
