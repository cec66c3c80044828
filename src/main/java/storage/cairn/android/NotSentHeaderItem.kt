/*
 * Shows the "Not sent" heading through Header as one lazy-list item.
 */
package storage.cairn.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object NotSentHeaderItem {

  @Composable
  fun LazyItemScope.Content() {
    Header("Not sent")
  }
}
