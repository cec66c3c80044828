/*
 * Puts a WorkManager that runs work synchronously on the calling thread in place before
 * CairnApp.onCreate, which is why that call comes second.
 */
package storage.cairn.android

import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

/** CairnApp as the tests start it: the test WorkManager stands where the start-up provider's would. */
class TestCairnApp : CairnApp() {
    override fun onCreate() {
        WorkManagerTestInitHelper.initializeTestWorkManager(this, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        super.onCreate()
    }
}
