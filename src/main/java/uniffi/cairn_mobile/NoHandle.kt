package uniffi.cairn_mobile

/**
 * Placeholder object used to signal that we're constructing an interface with a FFI handle.
 */
object NoHandle
