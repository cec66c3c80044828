/*
 * Shows, as one lazy-list item, an outlined "Turn off backup" button drawn in the theme's error
 * colour, stacked above a footnote saying what was sent stays on the server.
 */
package storage.cairn.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object TurnOffBackupItem {

  @Composable
  fun LazyItemScope.Content() {
    // The button and footnote get 16 dp of padding above and below, with 4 dp between them.
    Column(
      modifier = Modifier.padding(vertical = 16.dp),
      verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
      // Taps call Model::stopBackup directly; only the content colour is overridden, so other
      // outlined-button defaults stay.
      OutlinedButton(
        onClick = Model::stopBackup,
        modifier = Modifier.padding(horizontal = 16.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
      ) { Text("Turn off backup") }
      Footnote("What was sent stays on the server.")
    }
  }
}
