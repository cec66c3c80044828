/*
 * Supplies the fixed text "Allow in the background" as a label, callable only within a RowScope.
 */
package storage.cairn.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object AllowInBackgroundLabel {

  @Composable
  fun RowScope.Content() {
    Text("Allow in the background")
  }
}
