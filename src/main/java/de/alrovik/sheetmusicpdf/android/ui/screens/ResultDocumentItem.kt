/*
 * Draws one document chip in a lazy list. It takes the document at the given index, which must be
 * in range, and marks it selected when its id matches selectedDocument's id. The label is shown in
 * a rounded white surface. Tapping the chip reports the document's id through onSelectDocument.
 */
package de.alrovik.sheetmusicpdf.android.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import de.alrovik.sheetmusicpdf.android.ui.StoredResultDocument
import de.alrovik.sheetmusicpdf.android.ui.theme.ink

@Composable
internal fun LazyItemScope.ResultDocumentItem(
    index: Int,
    items: List<StoredResultDocument>,
    selectedDocument: StoredResultDocument,
    onSelectDocument: (String) -> Unit
) {
    val document = items[index]
    val isSelected = document.id == selectedDocument.id
    // Keyed on the callback and the document, so recomposition reuses the same click lambda until
    // either one changes.
    val onClick = remember(onSelectDocument, document) {
        { onSelectDocument(document.id) }
    }

    // A selected chip gets a 2 dp full-ink border. The others get a 1 dp ink border at 14% alpha.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(22.dp),
        color = Color.White,
        contentColor = ink,
        border = BorderStroke(if (isSelected) 2.dp else 1.dp, if (isSelected) ink else ink.copy(alpha = 0.14f))
    ) {
        Text(
            document.label,
            Modifier.padding(horizontal = 16.dp, vertical = 9.dp),
            style = MaterialTheme.typography.labelLarge
        )
    }
}
