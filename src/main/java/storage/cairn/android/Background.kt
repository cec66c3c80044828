package storage.cairn.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.provider.MediaStore
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/**
 * Scheduling backup work with [WorkManager]: an hourly periodic job, a watcher that runs when new
 * photos or videos appear, and one-off runs for Back Up Now and added files.
 */
object Background {

  /** The notification channel for backup. */
  const val CHANNEL = "backup"

  const val HOURLY = "backup-hourly"
  const val NEW_MEDIA = "backup-new-media"
  private const val ADDED = "send-added"
  private const val NOW = "upload-now"
  /**
   * This is the unique work name of the hourly job; HOURLY is only its tag.
   */
  private const val PERIODIC = "backup"

  /** Create the backup channel at low importance so it stays quiet. */
  fun channel(context: Context) {
    val manager = context.getSystemService(NotificationManager::class.java)
    manager.createNotificationChannel(
        NotificationChannel(CHANNEL, "Backup", NotificationManager.IMPORTANCE_LOW)
    )
  }

  /** Register or drop the backup work to match [Backup.enabled]. */
  fun schedule(context: Context, replace: Boolean = false) {
    val wm = WorkManager.getInstance(context)
    val backup = Backup.load(Cairn.store(context))
    // Only the automatic work is cancelled. A Back Up Now run or an added-file upload that is
    // already queued still goes ahead.
    if (!backup.enabled) {
      wm.cancelUniqueWork(PERIODIC)
      wm.cancelUniqueWork(NEW_MEDIA)
      return
    }
    // UPDATE changes the request in place and keeps the current period timing, where replacing it
    // would restart the schedule.
    wm.enqueueUniquePeriodicWork(
        PERIODIC,
        ExistingPeriodicWorkPolicy.UPDATE,
        PeriodicWorkRequestBuilder<BackupWorker>(1, TimeUnit.HOURS).addTag(HOURLY).build(),
    )
    // Pass replace after a settings change, so the waiting watcher picks up the new network and
    // charging constraints. KEEP would leave the old ones in force.
    enqueueNewMedia(context, backup, if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP)
  }

  /**
   * Re-arm the content-uri observation after it has delivered: each firing consumes the trigger, so
   * the work must be enqueued again for the next change to be seen.
   */
  fun rearm(context: Context) {
    val backup = Backup.load(Cairn.store(context))
    // If a new-media run is still unfinished, the new watcher is chained after it instead of
    // cancelling it. A failed or cancelled chain is replaced.
    if (backup.enabled) enqueueNewMedia(context, backup, ExistingWorkPolicy.APPEND_OR_REPLACE)
  }

  private fun enqueueNewMedia(context: Context, backup: Backup, policy: ExistingWorkPolicy) {
    // The work is held until the media store changes, and only then checked against the network and
    // charging settings. The delays coalesce a burst of changes into one run.
    val constraints =
        Constraints.Builder()
            .setRequiredNetworkType(
                if (backup.wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED
            )
            .setRequiresCharging(backup.chargingOnly)
            .addContentUriTrigger(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true)
            .addContentUriTrigger(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true)
            .setTriggerContentUpdateDelay(10, TimeUnit.SECONDS)
            .setTriggerContentMaxDelay(2, TimeUnit.MINUTES)
            .build()

    WorkManager.getInstance(context)
        .enqueueUniqueWork(
            NEW_MEDIA,
            policy,
            OneTimeWorkRequestBuilder<BackupWorker>().setConstraints(constraints).addTag(NEW_MEDIA).build(),
        )
  }

  /** Whether the backup settings (network, Wi-Fi only, charging only) allow a run right now. */
  fun allowed(context: Context): Boolean {
    val backup = Backup.load(Cairn.store(context))
    val cm = context.getSystemService(ConnectivityManager::class.java)
    // With no active network there are no capabilities, so no run is allowed.
    val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
    if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
      return false
    }
    // This uses the metered flag rather than the transport, so a metered Wi-Fi network is refused
    // too.
    if (backup.wifiOnly && cm.isActiveNetworkMetered) return false
    if (backup.chargingOnly &&
        !context.getSystemService(BatteryManager::class.java).isCharging
    ) {
      return false
    }
    return true
  }

  /** Back Up Now: run one pass on any connected network, expedited where the quota allows. */
  fun uploadNow(context: Context) {
    // Ignores the Wi-Fi only and charging only settings. When the expedited quota is used up, it
    // runs as ordinary work.
    val request =
        OneTimeWorkRequestBuilder<BackupWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .setInputData(workDataOf(BackupWorker.NOW to true))
            .build()
    // KEEP means repeated taps while a run is queued or in progress add nothing.
    WorkManager.getInstance(context)
        .enqueueUniqueWork(NOW, ExistingWorkPolicy.KEEP, request)
  }

  /** Send a manual upload now, batching any that land while one is running. */
  fun sendAdded(context: Context) {
    val request =
        OneTimeWorkRequestBuilder<BackupWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
    // Each new file appends a run after the current one, so files added during an upload are sent
    // by the next run.
    WorkManager.getInstance(context)
        .enqueueUniqueWork(ADDED, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
  }

  /** Cancel every piece of scheduled backup work. */
  fun cancelAll(context: Context) {
    val wm = WorkManager.getInstance(context)
    listOf(PERIODIC, NEW_MEDIA, NOW, ADDED).forEach(wm::cancelUniqueWork)
  }
}
