/*
 * Shows a "Retry all" text button as one item of a lazy list.
 */
package storage.cairn.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object RetryAllItem {

  @Composable
  fun LazyItemScope.Content() {
    // Model::retryAll is passed as a function reference, so each tap calls it directly.
    TextButton(onClick = Model::retryAll, modifier = Modifier.padding(horizontal = 8.dp)) {
      Text("Retry all")
    }
  }
}
