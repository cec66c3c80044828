/*
 * Drives MainActivity through Compose tests to check how the Photos screen reports a long absence
 * while photos wait. The process is shadowed as cached, so the app counts as held back once it is
 * out of sight. Backup starts against a server that is then stopped, so the files it finds stay
 * planned. The activity is moved to CREATED with background.left set three hours back, then
 * resumed, which sets Model.heldSince and shows the heldBack card with its two settings buttons.
 * An Upload now run that finishes while the activity is in CREATED then clears heldSince and sets
 * lastBegan.
 */
package storage.cairn.android

import android.app.ActivityManager
import android.os.Process
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import storage.cairn.android.stubs.FakeMediaStore

/** Job 8: a long absence with photos waiting, then a background run, as InTheBackground shows them. */
@RunWith(RobolectricTestRunner::class)
class BackupHeldBackTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun aLongAbsenceThenABackgroundRun() { Served().use { s ->
        val media = FakeMediaStore.install()
        s.signIn()
        grant()
        // Out of sight, the app's process counts as cached, as on a phone.
        shadowOf(rule.activity.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
            ActivityManager.RunningAppProcessInfo().apply { pid = Process.myPid(); importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED },
        ))
        runBlocking { Model.startBackup(Model.backup) }
        s.server.stop()  // what is found stays waiting
        val wm = WorkManager.getInstance(rule.activity)
        // The first passes, the hourly one begun on screen, are over.
        until { wm.getWorkInfosForUniqueWork("backup").get().single().generation > 0 && !Uploader.uploading.value }
        val scenario = rule.activityRule.scenario

        // Away three hours, and a photo taken meanwhile waits: the phone held the app back.
        scenario.moveToState(Lifecycle.State.CREATED)
        // The store keeps background.left as epoch milliseconds in text; three hours before now is
        // the absence being simulated.
        Model.store().setText("background.left", "${System.currentTimeMillis() - TimeUnit.HOURS.toMillis(3)}")
        media.add("DCIM/Camera/", "new.jpg")
        scenario.moveToState(Lifecycle.State.RESUMED)
        // waitFor refreshes Model and idles the main looper until heldSince is set.
        rule.waitFor { Model.heldSince != null }
        rule.onNodeWithTag("heldBack").assertExists()
        rule.onNodeWithTag("openHeldBack").performScrollTo().performClick()
        // nextStartedActivity removes the intent it returns, so the next check sees only the
        // intent from the battery button.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
        rule.onNodeWithTag("allowBackground").performScrollTo().performClick()
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", shadowOf(rule.activity).nextStartedActivity.action)

        // Upload now's run, made while the app is out of sight, counts as a background run.
        rule.onNodeWithTag("uploadNow").performScrollTo().performClick()
        // The click only enqueues Upload now's work; uploadNow() runs it once the activity is out
        // of sight.
        scenario.moveToState(Lifecycle.State.CREATED)
        val now = uploadNow()
        until { wm.getWorkInfoById(now).get()!!.state == WorkInfo.State.SUCCEEDED }
        scenario.moveToState(Lifecycle.State.RESUMED)
        // Both conditions must hold: a background start has been recorded and no held-back time
        // remains.
        rule.waitFor { Model.lastBegan != null && Model.heldSince == null }
        rule.onNodeWithTag("lastBackgroundRun").assertExists()
        rule.onNodeWithTag("heldBack").assertDoesNotExist()
    } }
}
