/*
 * Shows a modal bottom sheet with a title, a single-line link field, a paste button and an open
 * button. It holds no state of its own: the caller supplies draft and error and receives every
 * edit, paste, open and dismissal as a callback.
 */
package de.alrovik.sheetmusicpdf.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.alrovik.sheetmusicpdf.android.ui.components.PrimaryPillButton
import de.alrovik.sheetmusicpdf.android.ui.theme.ink

/**
 * Bottom sheet for typing or pasting a YouTube link; dismissing it calls onClose.
 */
@Composable
internal fun LinkSheet(
    draft: String,
    error: String?,
    onDraftChanged: (String) -> Unit,
    onPaste: () -> Unit,
    onResolve: () -> Unit,
    onClose: () -> Unit,
) {
    // onClose runs when the sheet is dismissed, such as by swiping it down or tapping outside it.
    ModalBottomSheet(onDismissRequest = onClose) {
        Column(
            modifier = Modifier.padding(horizontal = 24.dp).padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("YouTube-Link öffnen", color = ink, style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(
                value = draft,
                onValueChange = onDraftChanged,
                modifier = Modifier.fillMaxWidth(),
                label = ComposableSingletonsLinkSheet.linkLabel,
                singleLine = true,
                isError = !error.isNullOrBlank(),
                supportingText = error?.takeIf { it.isNotBlank() }?.let { message -> { Text(message) } },
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // The Row's End arrangement puts the paste button at the end edge, below the
                // field.
                TextButton(onClick = onPaste, content = ComposableSingletonsLinkSheet.pasteButtonContent)
            }
            // The sheet does not check the draft itself; onResolve gets the click whatever the
            // field holds.
            PrimaryPillButton(
                text = "Öffnen",
                icon = Icons.Rounded.Link,
                modifier = Modifier.fillMaxWidth(),
                onClick = onResolve,
            )
        }
    }
}
