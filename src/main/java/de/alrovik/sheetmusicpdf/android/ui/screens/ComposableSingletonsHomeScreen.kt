/*
 * Supplies fixed pieces for a delete confirmation: row-scoped button labels, plus plain slot
 * lambdas for the dialog title and the icons. Each lambda is built once when the object
 * initializes, and every use shares that same instance.
 */
package de.alrovik.sheetmusicpdf.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Dialog and icon content for removing and deleting analyses on the home screen.
 */
internal object ComposableSingletonsHomeScreen {
    /**
     * The error color is read from the theme when this composes, so the destructive label follows
     * whichever color scheme is active.
     */
    val deleteButtonContent: @Composable RowScope.() -> Unit = {
        Text("Löschen", color = MaterialTheme.colorScheme.error)
    }
    val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Abbrechen")
    }
    val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.DeleteOutline, "Analyse löschen", tint = MaterialTheme.colorScheme.error)
    }
    val deleteDialogTitle: @Composable () -> Unit = {
        Text("Analyse löschen?")
    }
    /**
     * Unlike the delete icon, this one takes its default tint from the surrounding content.
     */
    val removeIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Close, "Entfernen")
    }
}
