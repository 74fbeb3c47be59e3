/*
 * Provides fixed content for a sheet that takes a YouTube link: a paste button body and a text
 * field label.
 */
package de.alrovik.sheetmusicpdf.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Slot content for the YouTube link sheet.
 */
internal object ComposableSingletonsLinkSheet {
    /**
     * The icon has a null content description because the text beside it already names the action.
     * The start padding of 8 dp separates the text from the icon within the button row.
     */
    val pasteButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.ContentPaste, null)
        Text("Einfügen", modifier = Modifier.padding(start = 8.dp))
    }
    val linkLabel: @Composable () -> Unit = { Text("YouTube-Link") }
}
