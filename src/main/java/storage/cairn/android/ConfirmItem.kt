/*
 * Shows an error-coloured button whose only effect is setting the shared confirm flag to true,
 * followed by a footnote; the button never sets the flag back to false.
 */
package storage.cairn.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Button that opens the confirmation for removing the library, with a
 * footnote on what that does. */
@Composable
internal fun LazyItemScope.ConfirmItem(
    confirm: MutableState<Boolean>,
) {
    // The error content colour marks the action as destructive.
    OutlinedButton(
        onClick = { confirm.value = true },
        modifier = Modifier.padding(start = 16.dp, top = 16.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = MaterialTheme.colorScheme.error
        ),
    ) { Text("Stop backing up and remove access…") }
    Footnote("Photos not yet sent are not sent; what is on the server stays.")
}
