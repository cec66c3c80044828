/*
 * Opens a single Store over cairn.db in the app's files directory on first use and hands it to
 * every caller; session builds on it.
 */
package storage.cairn.android

import android.content.Context
import java.io.File
import uniffi.cairn_mobile.CairnException
import uniffi.cairn_mobile.Session
import uniffi.cairn_mobile.Store

// Opens the engine's store once and shares it.
object Cairn {
    @Volatile
    private var opened: Store? = null

    fun store(context: Context): Store {
        opened?.let { return it }
        // Double-checked locking: the volatile read above skips the lock once the store is open,
        // and this second check keeps two racing threads from opening the store twice.
        synchronized(this) {
            opened?.let { return it }
            Native.ensure(context)
            val db = File(context.filesDir, "cairn.db")
            val store = Store.open(db.path)
            opened = store
            return store
        }
    }

    /** The current session; throws while signed out. */
    @Throws(CairnException::class)
    fun session(context: Context): Session {
        val store = store(context)
        val account = Account.load(store)
            ?: throw CairnException.Refused(401u, "not signed in")
        return account.session(store)
    }
}
