/*
 * Collects the fixed content that the result screen places into Material3 slots. Row-scoped
 * lambdas fill buttons, and plain lambdas fill icon, title and description slots, which suggests
 * list items or menu entries. Related entries come in groups: a title, an icon and a description
 * for sharing all PDFs, another such group for the ZIP export, and a delete icon, title and
 * buttons for the confirmation dialog. Every value is created once and reused.
 */
package de.alrovik.sheetmusicpdf.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.FolderZip
import androidx.compose.material.icons.rounded.IosShare
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Slot content for the result screen: navigation, deletion and export actions.
 */
internal object ComposableSingletonsResultScreen {
    /**
     * The icon carries its own content description because it may stand alone as an action. The
     * error tint marks it as destructive, matching the red delete button below.
     */
    val deleteIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.DeleteOutline,
            contentDescription = "Analyse löschen",
            tint = MaterialTheme.colorScheme.error,
        )
    }

    val shareAllDescription: @Composable () -> Unit = { Text("Alle erzeugten Ergebnis-PDFs gemeinsam senden") }

    val shareSingleDescription: @Composable () -> Unit = { Text("PDF an eine andere App senden") }

    /**
     * With a null description, accessibility services skip this icon, so the text placed next to
     * it has to convey the action.
     */
    val shareIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.IosShare,
            contentDescription = null,
        )
    }

    /**
     * The error color comes from the theme at composition time, not a fixed value.
     */
    val deleteButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "Löschen",
            color = MaterialTheme.colorScheme.error,
        )
    }

    val cancelButtonContent: @Composable RowScope.() -> Unit = { Text("Abbrechen") }

    val deleteDialogTitle: @Composable () -> Unit = { Text("Analyse löschen?") }

    /**
     * The icon is decorative, and 8 dp of start padding on the text keeps the icon and the text
     * apart in the row.
     */
    val moreExportsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Rounded.MoreHoriz,
            contentDescription = null,
        )
        Text(
            "Weitere Exporte",
            modifier = Modifier.padding(start = 8.dp),
        )
    }

    val shareAllTitle: @Composable () -> Unit = { Text("Alle PDFs teilen") }

    /**
     * Its description is null here too, because shareAllTitle already gives the text for this
     * entry.
     */
    val shareAllIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Description,
            contentDescription = null,
        )
    }

    val zipTitle: @Composable () -> Unit = { Text("Alle PDFs als ZIP") }

    /**
     * As with the other entry icons, the ZIP title carries the meaning, so the description is left
     * null.
     */
    val zipIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.FolderZip,
            contentDescription = null,
        )
    }

    val zipDescription: @Composable () -> Unit = { Text("Für einen einzigen kompakten Export") }

    /**
     * A non-null description is needed here because this icon appears without any text beside it.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.ArrowBack,
            contentDescription = "Zurück",
        )
    }
}
