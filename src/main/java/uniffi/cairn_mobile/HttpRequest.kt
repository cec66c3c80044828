/*
 * Holds one outgoing request's method, full url and headers as a mutable data class compared by
 * value.
 */
package uniffi.cairn_mobile

/**
 * A request the app makes itself: method, full url and the headers that authorize it.
 */
data class HttpRequest (
    var `method`: kotlin.String, 
    var `url`: kotlin.String, 
    var `headers`: List<Header>
) {
    companion object
}
