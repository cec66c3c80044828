/*
 * Hosts the Compose UI and reports its lifecycle to Model: onStart marks it shown, onResume opened
 * and onStop left.
 */
package storage.cairn.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    // Also done in CairnApp.
    Model.init(this)
    setContent { App() }
  }

  override fun onStart() {
    super.onStart()
    // Runs on every return from the background, before onResume calls opened.
    Model.shown()
  }

  override fun onResume() {
    super.onResume()
    Model.opened()
  }

  override fun onStop() {
    super.onStop()
    Model.left()
  }
}
