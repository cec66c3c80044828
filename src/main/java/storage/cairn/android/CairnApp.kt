package storage.cairn.android

import android.app.Application
import android.content.Context

/**
 * Process-wide setup, run before any Activity: the native side (Native), the
 * notification channel (Background) and the model, then the background schedule.
 */
open class CairnApp : Application() {
  override fun onCreate() {
    super.onCreate()
    Native.ensure(this)
    Background.channel(this)
    Model.init(this)
    // Makes sure the background work is scheduled.
    Background.schedule(this)
  }
}
