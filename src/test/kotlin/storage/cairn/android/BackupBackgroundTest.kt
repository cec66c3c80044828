/*
 * Uses WorkManager's test driver, a served test folder and FakeMediaStore to check the two kinds
 * of work that turning on backup schedules. Starting backup with chargingOnly set enqueues an
 * hourly unique "backup" work and a NEW_MEDIA watcher triggered by content URIs. The test forces
 * the watcher's constraints to show that it uploads new media and enqueues itself again. It then
 * forces the hourly period to show that this pass, while not charging, only plans. Finally it
 * checks that stopping backup cancels both.
 */
package storage.cairn.android

import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import storage.cairn.android.stubs.FakeMediaStore

/** Job 7: the work Background schedules, and BackupWorker's pass as WorkManager runs it. */
@RunWith(RobolectricTestRunner::class)
class BackupBackgroundTest {
    private val app = RuntimeEnvironment.getApplication()
    private val wm = WorkManager.getInstance(app)

    @Test
    fun scheduledWorkRunsPassesAndIsDroppedWhenOff() { Served().use { s ->
        val media = FakeMediaStore.install()
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        s.signIn()
        grant()
        runBlocking { Model.startBackup(Model.backup.copy(wifiOnly = false, chargingOnly = true)) }
        // single() asserts that exactly one instance of the unique work exists.
        val hourly = wm.getWorkInfosForUniqueWork("backup").get().single()
        until { info(hourly.id).generation > 0 && info(hourly.id).state == WorkInfo.State.ENQUEUED }  // its first pass
        assertEquals(3_600_000L, hourly.periodicityInfo!!.repeatIntervalMillis)
        val watcher = wm.getWorkInfosForUniqueWork(Background.NEW_MEDIA).get().single()
        assertEquals(NetworkType.CONNECTED, watcher.constraints.requiredNetworkType)
        // The two content URI triggers let media changes wake the watcher without waiting for a
        // period to pass.
        assertTrue(watcher.constraints.requiresCharging() && watcher.constraints.contentUriTriggers.size == 2)

        // New media: the watcher's pass sends them, whatever the settings, and it is armed again.
        media.add("DCIM/Camera/", "new.jpg")
        // Declaring every constraint met lets the watcher run now, even though the settings ask
        // for charging.
        driver.setAllConstraintsMet(watcher.id)
        until { info(watcher.id).state == WorkInfo.State.SUCCEEDED }
        // files() lists paths relative to the server root, sorted, under photos/Photos by default.
        assertEquals(listOf("photos/Photos/test phone/new.jpg"), files(s))
        // The finished watcher is replaced by a new enqueued instance under the same unique name;
        // its id is kept for the cancel check at the end.
        val rearmed = wm.getWorkInfosForUniqueWork(Background.NEW_MEDIA).get().single { it.state == WorkInfo.State.ENQUEUED }

        // The hourly pass, while not charging: only looks.
        media.add("DCIM/Camera/", "later.jpg")
        // The current generation is noted so that the wait below sees a later pass rather than the
        // first one.
        val generation = info(hourly.id).generation
        driver.setPeriodDelayMet(hourly.id)
        until { info(hourly.id).generation > generation && info(hourly.id).state == WorkInfo.State.ENQUEUED }
        // later.jpg is planned but not sent: one file planned, and still only one file on the
        // server.
        assertEquals(1uL, Model.store().stats().planned)
        assertEquals(1, files(s).size)

        Model.stopBackup()
        // Both the hourly work and the re-armed watcher must end cancelled.
        for (id in listOf(hourly.id, rearmed.id)) assertEquals(WorkInfo.State.CANCELLED, info(id).state)
    } }

    /**
     * Reads fresh WorkInfo on every call; the !! expects the id to be known to WorkManager.
     */
    private fun info(id: UUID) = wm.getWorkInfoById(id).get()!!
}
