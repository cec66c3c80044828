/*
 * Supplies the fixed text "Turn on backup" as a label, callable only within a RowScope.
 */
package storage.cairn.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object TurnOnBackupLabel {

  @Composable
  fun RowScope.Content() {
    Text("Turn on backup")
  }
}
