/*
 * Supplies the fixed text "Upload now" as a label, callable only within a RowScope.
 */
package storage.cairn.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object UploadNowLabel {

  @Composable
  fun RowScope.Content() {
    Text("Upload now")
  }
}
