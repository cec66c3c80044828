package storage.cairn.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPhotosKtLambda1918389502 {

  @Composable
  fun RowScope.Content() {
    // Same text as the Retry all button label; reword both together.
    Text("Retry all")
  }
}
