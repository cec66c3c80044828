/*
 * Runs one background backup pass: it records the start with HeldBack, becomes a foreground
 * data-sync service with a progress notification when the NOW input flag is set, lets Uploader.run
 * do the upload with a stop check and a progress callback, then arranges the next run. The
 * worker's tags choose both whether Background.allowed gates the pass and whether rearm or
 * schedule follows.
 */
package storage.cairn.android

import android.content.Context
import android.content.pm.ServiceInfo
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

/**
 * Runs the backup upload in the background, then schedules the next run.
 */
class BackupWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val now = inputData.getBoolean(NOW, false)
        HeldBack.began(applicationContext)
        if (now) {
            // Run in the foreground with a progress notification; a refusal is ignored.
            runCatching { setForeground(info(0, 0)) }
        }
        // Only runs tagged hourly ask Background.allowed; any other run is passed true.
        val allowed = if (Background.HOURLY in tags) Background.allowed(applicationContext) else true
        Uploader.run(applicationContext, { isStopped }, allowed) { done, total ->
            if (now) setForegroundAsync(info(done, total))
        }
        if (Background.NEW_MEDIA in tags) {
            Background.rearm(applicationContext)
        } else {
            Background.schedule(applicationContext)
        }
        return Result.success()
    }

    override suspend fun getForegroundInfo(): ForegroundInfo = info(0, 0)

    private fun info(done: Int, total: Int): ForegroundInfo {
        Background.channel(applicationContext)
        // With total 0, as in info(0, 0), the progress bar is indeterminate and the text shows the
        // app name instead of a count.
        val notification = NotificationCompat.Builder(applicationContext, Background.CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Backing up photos")
            .setContentText(if (total > 0) "$done of $total" else "Cairn")
            .setProgress(total, done, total == 0)
            .setOngoing(true)
            .setSilent(true)
            .build()
        return ForegroundInfo(
            NOTIFICATION,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
    }

    companion object {
        const val NOW = "now"
        private const val NOTIFICATION = 1
    }
}
