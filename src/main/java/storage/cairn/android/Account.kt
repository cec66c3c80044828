package storage.cairn.android

import org.json.JSONObject
import uniffi.cairn_mobile.CairnException
import uniffi.cairn_mobile.Session
import uniffi.cairn_mobile.Store

/**
 * The signed-in server: the [Session] pieces, minus the token. The token comes
 * from [Vault]; this record is stored as JSON in the [Store].
 */
data class Account(
  val server: String,
  val device: String,
  val deviceName: String,
  val user: String,
  val allowHttp: Boolean,
) {

  /**
   * Writes every field except the token, which is kept in the Vault. The flag is stored under
   * "allowHTTP", not the property name, and load reads the same key.
   */
  fun save(store: Store) {
    store.setText(
        KEY,
        JSONObject()
            .put("server", server)
            .put("device", device)
            .put("deviceName", deviceName)
            .put("user", user)
            .put("allowHTTP", allowHttp)
            .toString(),
    )
  }

  /** Build the core's [Session] for this account, pulling the secret from the vault. */
  fun session(store: Store): Session {
    // A missing token is raised as a 401 refusal, so callers handle it the same way as a rejected
    // sign-in.
    val token =
        Vault.token(store)
            ?: throw CairnException.Refused(
                401.toUShort(),
                "no token on this phone: sign in again",
            )
    return Session(server, token, device, deviceName, allowHttp)
  }

  companion object {
    const val KEY = "account"

    /** The signed-in account, or null if this phone has not signed in (or the record will not read). */
    fun load(store: Store): Account? =
        runCatching {
              // Returns null straight from load when nothing is stored. A record missing a
              // required field throws inside runCatching and also ends as null.
              val raw = store.getText(KEY) ?: return null
              val o = JSONObject(raw)
              // An older record without "allowHTTP" loads with plain HTTP disallowed.
              Account(
                  server = o.getString("server"),
                  device = o.getString("device"),
                  deviceName = o.getString("deviceName"),
                  user = o.getString("user"),
                  allowHttp = o.optBoolean("allowHTTP", false),
              )
            }
            .getOrNull()
  }
}
