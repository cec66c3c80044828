package storage.cairn.android

import uniffi.cairn_mobile.Store

/** The account's token, kept as bytes in the Store under its own key rather than in the account record. */
object Vault {
    private const val KEY = "vault.token"

    fun token(store: Store): String? = store.get(KEY)?.toString(Charsets.UTF_8)

    fun save(store: Store, token: String) = store.set(KEY, token.toByteArray(Charsets.UTF_8))

    fun delete(store: Store) = store.set(KEY, null)
}
