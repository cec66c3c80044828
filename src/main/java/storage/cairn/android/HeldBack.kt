package storage.cairn.android

import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import java.util.concurrent.TimeUnit
import kotlin.math.max
import uniffi.cairn_mobile.Store

/**
 * Notices when background runs have stopped happening for a long time, and
 * points the user at the settings screens that let the app run in the background.
 */
object HeldBack {
  /** Store keys: when the app was last left, since when background runs have been
      held back, and when a background run last began. */
  private const val LEFT = "background.left"
  private const val SINCE = "background.held"
  private const val BEGAN = "background.began"

  /** How long an absence must last before it counts. */
  private val LONG = TimeUnit.HOURS.toMillis(2)

  /** Whether [arrived] has already run since the app was last left. */
  private var visited = false

  /** The start of a long absence, waiting for [looked] to record it. */
  private var pending: Long? = null

  /** Whether the UI is shown. */
  @Volatile
  private var onScreen = false

  private class Known(
    val name: String,
    val hint: String,
    val components: List<String>,
  )

  /**
   * Vendor screens that control starting and running in the background, tried
   * in order.
   */
  private val known =
    listOf(
      Known(
        "App launch",
        "In App launch, turn Manage automatically off for Cairn, then leave Auto-launch, Secondary launch and Run in background on.",
        listOf(
          "com.hihonor.systemmanager/.startupmgr.ui.StartupNormalAppListActivity",
          "com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity",
          "com.huawei.systemmanager/.optimize.process.ProtectActivity",
        ),
      ),
      Known(
        "Autostart",
        "In Autostart, turn Cairn on; and in Cairn's app info, set Battery saver to No restrictions.",
        listOf(
          "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity",
        ),
      ),
      Known(
        "startup manager",
        "In the startup manager, turn Cairn on; and in Cairn's app info, allow Auto Start-up and, under Battery usage, Run in background.",
        listOf(
          "com.coloros.safecenter/.permission.startup.StartupAppListActivity",
          "com.oppo.safe/.permission.startup.StartupAppListActivity",
          "com.coloros.safecenter/.startupapp.StartupAppListActivity",
        ),
      ),
      Known(
        "App Auto-Launch",
        "In App Auto-Launch, turn Cairn on.",
        listOf(
          "com.oneplus.security/.chainlaunch.view.ChainLaunchAppListActivity",
        ),
      ),
      Known(
        "Autostart",
        "In Autostart, turn Cairn on; from Android 13, allow it too under Battery, Background power consumption management.",
        listOf(
          "com.iqoo.secure/.ui.phoneoptimize.AddWhiteListActivity",
          "com.vivo.permissionmanager/.activity.BgStartUpManagerActivity",
          "com.iqoo.secure/.ui.phoneoptimize.BgStartUpManager",
        ),
      ),
      Known(
        "battery settings",
        "Take Cairn out of Sleeping apps and Deep sleeping apps, and add it to Never sleeping apps.",
        listOf(
          "com.samsung.android.lool/com.samsung.android.sm.ui.battery.BatteryActivity",
          "com.samsung.android.lool/com.samsung.android.sm.battery.ui.usage.CheckableAppListActivity",
          "com.samsung.android.lool/com.samsung.android.sm.battery.ui.BatteryActivity",
        ),
      ),
    )

  /** Since when background runs have been held back, if they have. */
  fun since(store: Store): Long? = get(store, SINCE)

  /** When [began] last marked a background run, if ever. */
  fun lastBegan(store: Store): Long? = get(store, BEGAN)

  /**
   * Marks the start of a background run, unless the app is in front, and clears
   * any held-back record.
   */
  @Synchronized
  fun began(context: Context) {
    if (foreground()) return
    val store = Cairn.store(context)
    set(store, BEGAN, System.currentTimeMillis())
    set(store, SINCE, null)
    pending = null
  }

  /** The UI became visible. */
  fun shown(context: Context) {
    onScreen = true
    arrived(Cairn.store(context))
  }

  /** The UI was left; remembers when. */
  @Synchronized
  fun left(context: Context) {
    onScreen = false
    visited = false
    pending = null
    set(Cairn.store(context), LEFT, System.currentTimeMillis())
  }

  /**
   * Records a pending long absence as the start of being held back, when
   * [waiting] and nothing is recorded yet.
   */
  @Synchronized
  fun looked(
    store: Store,
    waiting: Boolean,
  ) {
    val held = pending ?: return
    pending = null
    if (waiting && since(store) == null) set(store, SINCE, held)
  }

  /** Clears any held-back record. */
  @Synchronized
  fun forget(store: Store) {
    pending = null
    set(store, SINCE, null)
  }

  fun exempt(context: Context): Boolean =
    context
      .getSystemService(PowerManager::class.java)
      .isIgnoringBatteryOptimizations(context.packageName)

  /**
   * Asks for the exemption from battery optimization, falling back to the
   * settings list where the request cannot be opened.
   */
  fun askExempt(context: Context) {
    if (open(context, Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}")))) {
      return
    }
    open(context, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
  }

  /** A settings screen to send the user to, with a hint for what to change there. */
  class Screen(
    val name: String,
    val hint: String,
    private val intent: Intent,
  ) {
    fun open(context: Context) {
      if (!open(context, intent)) open(context, details(context))
    }
  }

  /** The first known vendor screen that resolves to an exported activity, or
   * else the app-info page.
  */
  fun screen(context: Context): Screen {
    for (vendor in known) {
      for (flat in vendor.components) {
        val intent = Intent().setComponent(ComponentName.unflattenFromString(flat))
        val resolved =
          runCatching {
            context.packageManager.resolveActivity(intent, 0)
          }.getOrNull()
        if (resolved?.activityInfo?.exported == true) {
          return Screen(vendor.name, vendor.hint, intent)
        }
      }
    }
    return Screen(
      "app info",
      "In Cairn's app info, under Battery or App battery usage, choose Unrestricted or whatever lets it run in the background, and let it start by itself where the phone asks.",
      details(context),
    )
  }

  private fun details(context: Context) =
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))

  private fun open(
    context: Context,
    intent: Intent,
  ): Boolean =
    try {
      context.startActivity(intent)
      true
    } catch (_: ActivityNotFoundException) {
      false
    } catch (_: SecurityException) {
      false
    }

  private fun get(
    store: Store,
    key: String,
  ): Long? = runCatching { store.getText(key)?.toLongOrNull() }.getOrNull()

  private fun set(
    store: Store,
    key: String,
    ms: Long?,
  ) {
    runCatching { store.setText(key, ms?.toString()) }
  }

  private fun foreground(): Boolean {
    // If the UI is shown the process is in front.
    if (onScreen) return true
    // Otherwise go by the process importance.
    val info = ActivityManager.RunningAppProcessInfo()
    ActivityManager.getMyMemoryState(info)
    return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
  }

  /**
   * On the first look after leaving, marks the absence as pending if it lasted
   * at least [LONG], counted from the later of leaving and the last background run.
  */
  @Synchronized
  private fun arrived(store: Store) {
    if (visited) return
    visited = true
    val stopped = get(store, LEFT) ?: return
    val began = get(store, BEGAN) ?: 0L
    val from = max(stopped, began)
    pending = if (System.currentTimeMillis() - from < LONG) null else from
  }

  /**
   * The user may be looking at the app; counts only while it is in front.
  */
  fun looking(context: Context) {
    if (foreground()) arrived(Cairn.store(context))
  }
}
