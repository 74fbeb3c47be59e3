/*
 * Renders the start screen of a sheet-music app. The user picks a video source, sees that source,
 * starts an analysis, reads any error, and opens or deletes earlier results. HomeScreen takes
 * descriptor, resolving, error and history from its caller and sends every user action back out
 * through callbacks. Its only local state is the history entry waiting for delete confirmation.
 * The source area switches between two action cards and SourceCard. Each history entry is drawn by
 * HistoryResultCard, whose subtitle comes from historyMeta, and a delete goes through a
 * confirmation dialog before onDeleteResult is called.
 */
package de.alrovik.sheetmusicpdf.android.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.VideoFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import de.alrovik.sheetmusicpdf.android.core.VideoDescriptor
import de.alrovik.sheetmusicpdf.android.ui.StoredAnalysisResult
import de.alrovik.sheetmusicpdf.android.ui.components.AnimatedBackdrop
import de.alrovik.sheetmusicpdf.android.ui.components.BouncyActionCard
import de.alrovik.sheetmusicpdf.android.ui.components.PrimaryPillButton
import de.alrovik.sheetmusicpdf.android.ui.theme.cream
import de.alrovik.sheetmusicpdf.android.ui.theme.ink
import de.alrovik.sheetmusicpdf.android.ui.theme.lavender
import de.alrovik.sheetmusicpdf.android.ui.theme.mintWash
import de.alrovik.sheetmusicpdf.android.ui.theme.mutedInk
import de.alrovik.sheetmusicpdf.android.ui.theme.rose
import de.alrovik.sheetmusicpdf.android.ui.theme.sunWash
import de.alrovik.sheetmusicpdf.android.ui.theme.violet

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
internal fun HomeScreen(
    descriptor: VideoDescriptor?,
    resolving: Boolean,
    error: String?,
    history: List<StoredAnalysisResult>,
    onVideoClick: () -> Unit,
    onLinkClick: () -> Unit,
    onClear: () -> Unit,
    onAnalyze: () -> Unit,
    onOpenResult: (String) -> Unit,
    onDeleteResult: (String) -> Unit,
) {
    // Holds the entry whose delete button was tapped, and a non-null value opens the confirmation
    // dialog below. It is kept with remember rather than rememberSaveable, so a pending
    // confirmation is lost when the activity is recreated.
    var resultPendingDeletion by remember { mutableStateOf<StoredAnalysisResult?>(null) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(cream),
        contentAlignment = Alignment.TopStart,
    ) {
        // Drawn first inside the Box, so it sits behind the scrolling Column.
        AnimatedBackdrop()

        // verticalScroll comes before padding, so the 22dp and 34dp insets belong to the scrolled
        // content and move with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp, vertical = 34.dp),
        ) {
            Text(text = "SheetMusic", color = ink, style = MaterialTheme.typography.displaySmall)
            Text(text = "PDF", color = violet, style = MaterialTheme.typography.displaySmall)
            Spacer(modifier = Modifier.height(30.dp))

            // The target is true while resolving, even before a descriptor exists, so the source
            // card appears at once with its loading text. SizeTransform with clip = false animates
            // the height change with a spring without cropping the scaling content.
            AnimatedContent(
                targetState = descriptor != null || resolving,
                transitionSpec = {
                    (fadeIn() + scaleIn(initialScale = 0.96f)).togetherWith(
                        fadeOut() + scaleOut(targetScale = 0.98f),
                    ).using(SizeTransform(clip = false) { _, _ -> spring() })
                },
                label = "source-content",
            ) { hasSource ->
                if (!hasSource) {
                    // Both cards use weight(1f) and split the width equally. aspectRatio(0.92f)
                    // makes each slightly taller than wide, so a 150dp-wide card is about 163dp
                    // high.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        BouncyActionCard(
                            title = "YouTube-Link",
                            icon = Icons.Rounded.Link,
                            background = rose,
                            modifier = Modifier
                                .weight(1f)
                                .aspectRatio(0.92f),
                            onClick = onLinkClick,
                        )
                        BouncyActionCard(
                            title = "Datei",
                            icon = Icons.Rounded.VideoFile,
                            background = mintWash,
                            modifier = Modifier
                                .weight(1f)
                                .aspectRatio(0.92f),
                            onClick = onVideoClick,
                        )
                    }
                } else {
                    // The descriptor may still be null here while resolving is true, and
                    // SourceCard checks resolving first.
                    SourceCard(descriptor, resolving, onClear)
                }
            }

            // The analyze button needs a descriptor and no resolve in progress. If a new source
            // resolves while an old descriptor is still set, the button hides until resolving
            // ends.
            AnimatedVisibility(
                visible = descriptor != null && !resolving,
                enter = fadeIn() + scaleIn(initialScale = 0.96f),
                exit = fadeOut() + scaleOut(targetScale = 0.96f),
            ) {
                Column {
                    Spacer(modifier = Modifier.height(18.dp))
                    PrimaryPillButton(
                        text = "Analysieren",
                        icon = Icons.Rounded.PlayArrow,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = onAnalyze,
                    )
                }
            }

            // Null or blank errors hide the text. orEmpty keeps the Text valid while the exit
            // animation runs after error has become null.
            AnimatedVisibility(visible = !error.isNullOrBlank()) {
                Text(
                    text = error.orEmpty(),
                    modifier = Modifier.padding(start = 4.dp, top = 16.dp, end = 4.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }

            // With an empty history the whole section, heading included, is left out. Entries are
            // placed in a plain Column inside the outer scroll, so all of them are composed at
            // once.
            if (history.isNotEmpty()) {
                Spacer(modifier = Modifier.height(34.dp))
                Text(text = "Letzte Analysen", color = ink, style = MaterialTheme.typography.titleLarge)
                Spacer(modifier = Modifier.height(12.dp))
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // onDelete only records the entry. Nothing is deleted until the dialog is
                    // confirmed.
                    history.forEach { result ->
                        HistoryResultCard(
                            result = result,
                            onClick = { onOpenResult(result.id) },
                            onDelete = { resultPendingDeletion = result },
                        )
                    }
                }
            }

            // Bottom space so the last card does not touch the end of the scroll area.
            Spacer(modifier = Modifier.height(24.dp))
        }
    }

    // The dialog text is bound to the captured result, so it names the entry that was tapped.
    // Confirming clears the pending state before calling onDeleteResult, and dismissing or tapping
    // outside only clears it.
    resultPendingDeletion?.let { result ->
        AlertDialog(
            onDismissRequest = { resultPendingDeletion = null },
            title = { Text("Ergebnis löschen?") },
            text = {
                Text("${result.title} und die gespeicherten PDF-Dateien werden dauerhaft aus dem App-Speicher entfernt.")
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        resultPendingDeletion = null
                        onDeleteResult(result.id)
                    },
                ) { Text("LÖSCHEN") }
            },
            dismissButton = {
                TextButton(onClick = { resultPendingDeletion = null }) { Text("ABBRECHEN") }
            },
        )
    }
}

/**
 * Shows the selected source, or a loading message while resolving. The white background is chosen
 * only when thumbnailUrl is non-null, and sunWash is used otherwise.
 */
@Composable
private fun SourceCard(
    descriptor: VideoDescriptor?,
    resolving: Boolean,
    onClear: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(30.dp))
            .background(if (descriptor?.thumbnailUrl != null) Color.White else sunWash)
            .padding(14.dp),
    ) {
        when {
            // resolving wins over descriptor, so a stale descriptor is not shown while a new
            // source opens. If neither branch matches, for example while AnimatedContent plays its
            // exit after both are cleared, only the padded background is drawn.
            resolving -> {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(180.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "Video wird geöffnet …",
                        color = ink,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }

            descriptor != null -> {
                Column {
                    // The image and its spacer appear only for a non-blank URL, and the image
                    // keeps a 16:9 frame whatever the thumbnail's own size.
                    if (!descriptor.thumbnailUrl.isNullOrBlank()) {
                        AsyncImage(
                            model = descriptor.thumbnailUrl,
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(16f / 9f)
                                .clip(RoundedCornerShape(22.dp)),
                        )
                        Spacer(modifier = Modifier.height(14.dp))
                    }
                    Row(
                        modifier = Modifier.padding(start = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) lets the title take the width left over, so the clear button
                        // stays on the row. Long titles stop at two lines with an ellipsis.
                        Text(
                            text = descriptor.title,
                            modifier = Modifier.weight(1f),
                            color = ink,
                            style = MaterialTheme.typography.titleLarge,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The circular lavender button calls onClear, leaving it to the caller to
                        // reset descriptor so the action cards return.
                        IconButton(
                            onClick = onClear,
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(lavender),
                        ) { ComposableSingletonsHomeScreen.removeIcon() }
                    }
                }
            }
        }
    }
}

@Composable
private fun HistoryResultCard(
    result: StoredAnalysisResult,
    onClick: () -> Unit,
    onDelete: () -> Unit,
) {
    // clip comes before background, border and clickable, so the fill, outline and touch ripple
    // follow the 22dp corners. clickable comes before padding, so the padded area is also
    // tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(Color.White)
            .border(1.dp, ink.copy(alpha = 0.10f), RoundedCornerShape(22.dp))
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(CircleShape)
                .background(lavender),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Rounded.Description, contentDescription = null, tint = violet)
        }
        // weight(1f) gives the text column all width not used by the icon circle, the delete
        // button and the chevron.
        Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(
                text = result.title,
                color = ink,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = historyMeta(result),
                modifier = Modifier.padding(top = 3.dp),
                color = mutedInk,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // This button sits inside the clickable row. Its own click handles the tap, so deleting
        // does not also open the result.
        IconButton(
            onClick = onDelete,
            modifier = Modifier
                .size(42.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.error.copy(alpha = 0.10f)),
        ) { ComposableSingletonsHomeScreen.deleteIcon() }
        // Only this icon has a content description, giving the row's open action an accessible
        // label, while the other icons are decorative.
        Icon(Icons.Rounded.ChevronRight, contentDescription = "Ergebnis öffnen", tint = mutedInk)
    }
}

/**
 * Builds the subtitle as day.month. · hour:minute · page count. Locale.GERMANY fixes the
 * formatting, but the time zone is the device default. A new formatter is created on each call, so
 * no SimpleDateFormat instance is shared.
 */
private fun historyMeta(result: StoredAnalysisResult): String {
    val formatter = SimpleDateFormat("dd.MM. · HH:mm", Locale.GERMANY)
    // The page label is singular only for exactly 1, so 1 gives "1 Seite", 3 gives "3 Seiten" and
    // 0 gives "0 Seiten".
    return formatter.format(Date(result.completedAtEpochMs)) +
        " · " +
        if (result.pageCount == 1) "1 Seite" else "${result.pageCount} Seiten"
}
