/*
 * Supplies the fixed text "Turn off backup" as a label, callable only within a RowScope.
 */
package storage.cairn.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object TurnOffBackupLabel {

  @Composable
  fun RowScope.Content() {
    Text("Turn off backup")
  }
}
