package uniffi.cairn_mobile

// Interface implemented by anything that can contain an object reference.
//
// Such types expose a `destroy()` method that must be called to cleanly
// dispose of the contained objects. Failure to call this method may result
// in memory leaks.
//
// The easiest way to ensure this method is called is to use the `.use`
// helper method to execute a block and destroy the object at the end.
interface Disposable {
    fun destroy()
    companion object {
        // Destroys each argument that is Disposable. For lists, maps and other iterables only
        // their direct elements are destroyed, with maps contributing values and never keys.
        // Nested collections are not searched, and null or other types are skipped.
        fun destroy(vararg args: Any?) {
            args.forEach { arg ->
                when (arg) {
                    is Disposable -> arg.destroy()
                    is ArrayList<*> -> {
                        // ArrayList is matched before Iterable, so it is walked by index.
                        for (idx in arg.indices) {
                            val element = arg[idx]
                            if (element is Disposable) {
                                element.destroy()
                            }
                        }
                    }
                    is Map<*, *> -> {
                        // A Map is not Iterable, so it needs its own branch.
                        for (element in arg.values) {
                            if (element is Disposable) {
                                element.destroy()
                            }
                        }
                    }
                    is Iterable<*> -> {
                        for (element in arg) {
                            if (element is Disposable) {
                                element.destroy()
                            }
                        }
                    }
                    else -> Unit
                }
            }
        }
    }
}
