package uniffi.cairn_mobile

// Marker object without members
object UniffiWithHandle
