package storage.cairn.android

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import uniffi.cairn_mobile.Folder

/**
 * One open handle per folder name, shared by every caller in the process.
 * [forget] drops them all, so the next [get] opens a fresh one.
 */
object OpenFolders {
    private val open = ConcurrentHashMap<String, Folder>()

    fun get(context: Context, name: String): Folder =
        open[name] ?: Cairn.session(context).folder(name).let { open.putIfAbsent(name, it) ?: it }

    fun forget() = open.clear()
}
