package storage.cairn.android

import org.json.JSONArray
import org.json.JSONObject
import uniffi.cairn_mobile.Destination
import uniffi.cairn_mobile.NameStyle
import uniffi.cairn_mobile.Store

/**
 * The backup settings: what may leave the device, where it lands, and when.
 */
data class Backup(
    val enabled: Boolean = false,
    /** Folder of the upload destination. */
    val folder: String = "",
    /** Where the backup lands. */
    val path: String = "Photos",
    /** Name files as they are on the phone. */
    val originalNames: Boolean = true,
    /** Keep the phone-side folder structure under the chosen base path. */
    val subfolders: Boolean = false,
    /** Back up existing files too, not only those created after [since]. */
    val everything: Boolean = false,
    /** Epoch seconds — only files created after this are eligible. */
    val since: Long = System.currentTimeMillis() / 1000,
    /** Back up everything the camera captures. */
    val camera: Boolean = true,
    /** Back up screenshots. */
    val screenshots: Boolean = false,
    /** Any other folders the user picked, by their relative path. */
    val folders: List<String> = emptyList(),
    /** Upload only over Wi-Fi. */
    val wifiOnly: Boolean = true,
    /** Upload only while charging. */
    val chargingOnly: Boolean = false,
) {
    /**
     * The name style follows originalNames: ORIGINAL when it is on, NEXTCLOUD when it is off.
     */
    val destination: Destination
        get() = Destination(
            folder,
            path,
            if (originalNames) NameStyle.ORIGINAL else NameStyle.NEXTCLOUD,
            subfolders,
        )

    /** Whether anything at all is chosen for backup. */
    val choosesAny: Boolean
        get() = camera || screenshots || folders.isNotEmpty()

    /**
     * Whether the folder at [relativePath] is chosen for backup.
     */
    fun wants(relativePath: String): Boolean = when (MediaFolder.kindOf(relativePath)) {
        // Camera and screenshot folders follow only their own flags; the folders list is never
        // consulted for them.
        MediaFolder.Kind.SCREENSHOTS -> screenshots
        MediaFolder.Kind.CAMERA -> camera
        // Any other folder must match an entry in folders exactly, by its relative path.
        MediaFolder.Kind.OTHER -> relativePath in folders
    }

    /**
     * Whether [to] backs up something this config does not.
     */
    fun widenedTo(to: Backup): Boolean =
        (to.camera && !camera) || (to.screenshots && !screenshots) ||
            (to.folders - folders.toSet()).isNotEmpty()

    /**
     * Writes every field under KEY as one JSON object. A new field needs both a put here and a
     * matching read in load.
     */
    fun save(store: Store) {
        store.setText(KEY, JSONObject()
            .put("enabled", enabled)
            .put("folder", folder)
            .put("path", path)
            .put("originalNames", originalNames)
            .put("subfolders", subfolders)
            .put("everything", everything)
            .put("since", since)
            .put("camera", camera)
            .put("screenshots", screenshots)
            .put("folders", JSONArray(folders))
            .put("wifiOnly", wifiOnly)
            .put("chargingOnly", chargingOnly)
            .toString())
    }

    companion object {
        const val KEY = "backup"

        /**
         * Any failure while parsing, such as malformed JSON, yields a fully default config rather
         * than a partial one.
         */
        fun load(store: Store): Backup = runCatching {
            // With nothing stored yet, load returns the defaults directly.
            val obj = JSONObject(store.getText(KEY) ?: return Backup())
            // Each field missing from the stored JSON takes its default from here. That includes
            // since, which then becomes the current time.
            val base = Backup()
            Backup(
                enabled = obj.optBoolean("enabled", base.enabled),
                folder = obj.optString("folder", base.folder),
                path = obj.optString("path", base.path),
                originalNames = obj.optBoolean("originalNames", base.originalNames),
                subfolders = obj.optBoolean("subfolders", base.subfolders),
                everything = obj.optBoolean("everything", base.everything),
                since = obj.optLong("since", base.since),
                camera = obj.optBoolean("camera", base.camera),
                screenshots = obj.optBoolean("screenshots", base.screenshots),
                folders = obj.optJSONArray("folders")
                    ?.let { a -> List(a.length()) { a.getString(it) } }
                    ?: base.folders,
                wifiOnly = obj.optBoolean("wifiOnly", base.wifiOnly),
                chargingOnly = obj.optBoolean("chargingOnly", base.chargingOnly),
            )
        }.getOrDefault(Backup())
    }
}
