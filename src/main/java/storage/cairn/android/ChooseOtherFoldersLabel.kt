/*
 * Supplies the fixed text "Choose other apps' folders" as a label, callable only within a
 * RowScope.
 */
package storage.cairn.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ChooseOtherFoldersLabel {

  @Composable
  fun RowScope.Content() {
    Text("Choose other apps' folders")
  }
}
