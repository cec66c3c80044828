package storage.cairn.android

import android.content.Context

/**
 * Loads the native library and initialises it once per process, with the
 * application context.
 */
object Native {
    @Volatile
    private var ready = false

    init {
        System.loadLibrary("cairn_mobile")
    }

    fun ensure(context: Context) {
        if (ready) return
        // The flag is checked again under the lock, so two first calls racing here run init only
        // once.
        synchronized(this) {
            if (!ready) {
                init(context.applicationContext)
                ready = true
            }
        }
    }

    @JvmStatic
    external fun init(context: Context)
}
