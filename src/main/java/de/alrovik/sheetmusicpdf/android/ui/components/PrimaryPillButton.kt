/*
 * Draws a filled violet button with white content: an icon followed by a label in the titleMedium
 * style. The caller's modifier sizes it, and clicks go straight to onClick.
 */
package de.alrovik.sheetmusicpdf.android.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import de.alrovik.sheetmusicpdf.android.ui.theme.violet

/**
 * There is no enabled parameter, so the button always accepts clicks. Its width comes from the
 * caller, as with fillMaxWidth in LinkSheet.
 */
@Composable
fun PrimaryPillButton(
    text: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The fully rounded shape makes the pill; the icon has no description because the text names
    // the action.
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(999.dp),
        colors = ButtonDefaults.buttonColors(containerColor = violet, contentColor = Color.White),
        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 16.dp),
    ) {
        Icon(icon, contentDescription = null)
        Text(text, modifier = Modifier.padding(start = 8.dp), style = MaterialTheme.typography.titleMedium)
    }
}
