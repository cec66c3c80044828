/*
 * Abstracts the cleaner, so objects that own handles register their clean-up the same way
 * whichever implementation backs it.
 */
package uniffi.cairn_mobile

/**
 * Runs a clean-up task once value has become unreachable, or earlier through the returned
 * Cleanable. UniffiCleaner.create() picks the implementation.
 *
 * @suppress
 */
interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable

    companion object
}
