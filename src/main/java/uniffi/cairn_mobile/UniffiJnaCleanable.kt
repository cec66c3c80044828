/*
 * Adapts JNA's Cleaner.Cleanable to UniffiCleaner.Cleanable by forwarding clean() to the wrapped
 * handle unchanged.
 */
package uniffi.cairn_mobile

/**
 * Wraps a `com.sun.jna.internal.Cleaner.Cleanable` for [UniffiJnaCleaner].
 */
internal class UniffiJnaCleanable(
    private val cleanable: com.sun.jna.internal.Cleaner.Cleanable,
) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
