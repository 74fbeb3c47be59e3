/*
 * Shows a finished analysis: a header with done and delete buttons, a swipeable preview of one PDF
 * document, a strip for switching documents when there are several, and export actions.
 * ResultScreen does not hold the selection itself. It derives the shown document from
 * selectedDocumentId and reports every choice and action through callbacks. PdfPagePreview counts
 * pages on the IO dispatcher and drives a pager whose pages each render their own bitmap through
 * PdfPageBitmap. A bottom sheet and a delete confirmation dialog are toggled by two local flags.
 */
package de.alrovik.sheetmusicpdf.android.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Archive
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.alrovik.sheetmusicpdf.android.ui.StoredAnalysisResult
import de.alrovik.sheetmusicpdf.android.ui.StoredResultDocument
import de.alrovik.sheetmusicpdf.android.ui.components.AnimatedBackdrop
import de.alrovik.sheetmusicpdf.android.ui.components.PrimaryPillButton
import de.alrovik.sheetmusicpdf.android.ui.theme.cream
import de.alrovik.sheetmusicpdf.android.ui.theme.ink
import de.alrovik.sheetmusicpdf.android.ui.theme.lavender
import de.alrovik.sheetmusicpdf.android.ui.theme.mutedInk
import de.alrovik.sheetmusicpdf.android.ui.theme.violet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stateless apart from the two overlay flags. The caller owns the selected document and performs
 * save, share, ZIP, delete and done, so every button here only calls back.
 */
@Composable
fun ResultScreen(
    result: StoredAnalysisResult,
    selectedDocumentId: String?,
    onSelectDocument: (String) -> Unit,
    onSave: (StoredResultDocument) -> Unit,
    onShare: (StoredResultDocument) -> Unit,
    onShareAll: (List<StoredResultDocument>) -> Unit,
    onSaveAllZip: (List<StoredResultDocument>) -> Unit,
    onDelete: () -> Unit,
    onDone: () -> Unit,
) {
    // An unknown or null selectedDocumentId falls back to the first document. Because first()
    // throws on an empty list, result must contain at least one document.
    val document = result.documents.firstOrNull { it.id == selectedDocumentId } ?: result.documents.first()
    // Held with remember, so the flag survives recomposition but resets when the composable leaves
    // the composition.
    var showSheet by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }

    Box(modifier = Modifier.fillMaxSize().background(cream)) {
        AnimatedBackdrop()
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 22.dp, vertical = 20.dp),
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(
                    onClick = onDone,
                    modifier = Modifier.size(44.dp).clip(CircleShape).background(Color.White),
                ) {
                    Text("✓", color = Color(0xFF15803D), style = MaterialTheme.typography.titleLarge)
                }
                Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                    Text("Analyse abgeschlossen", color = mutedInk, style = MaterialTheme.typography.titleMedium)
                    Text(result.title, color = ink, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleLarge)
                }
                IconButton(
                    onClick = { showDeleteDialog = true },
                    modifier = Modifier.size(44.dp).clip(CircleShape).background(MaterialTheme.colorScheme.error.copy(alpha = 0.1f)),
                ) {
                    Text("🗑", color = MaterialTheme.colorScheme.error)
                }
            }

            Spacer(modifier = Modifier.height(18.dp))
            // With weight(1f) the preview takes whatever height the header, the optional strip and
            // the bottom controls leave over.
            PdfPagePreview(
                document = document,
                modifier = Modifier.weight(1f).fillMaxWidth(),
            )

            // The switcher strip appears only with two or more documents. With a single document
            // the preview alone is shown.
            if (result.documents.size > 1) {
                Spacer(modifier = Modifier.height(14.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(
                        result.documents.size,
                        ResultItemsKeyMapper({ it.id }, result.documents),
                        ResultItemsContentTypeMapper(ResultItemsNullContentType, result.documents),
                    ) { index ->
                        ResultDocumentItem(index, result.documents, document, onSelectDocument)
                    }
                }
            }

            Spacer(modifier = Modifier.height(14.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(document.label, color = ink, style = MaterialTheme.typography.titleMedium)
                    // The page count here is the stored document.pageCount, while the pager below
                    // uses the count read from the file. The two can differ until counting
                    // finishes.
                    Text("${document.pageCount} Seiten · ${result.systemCount} Notensysteme", color = mutedInk, style = MaterialTheme.typography.bodyMedium)
                }
                Box(
                    modifier = Modifier.size(42.dp).clip(CircleShape).background(lavender),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Rounded.PictureAsPdf, contentDescription = null, tint = violet)
                }
            }
            Spacer(modifier = Modifier.height(14.dp))
            // Exports only the document currently shown, not the whole result.
            PrimaryPillButton("PDF exportieren", Icons.Rounded.PictureAsPdf, Modifier.fillMaxWidth(), onClick = { onSave(document) })
            TextButton(onClick = { showSheet = true }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text("Link teilen / weitere Exporte", color = violet, fontWeight = FontWeight.SemiBold)
            }
        }
    }

    // Each sheet entry hides the sheet before calling its callback, so the sheet is already closed
    // when the caller starts the share or save flow.
    if (showSheet) {
        ModalBottomSheet(onDismissRequest = { showSheet = false }) {
            Text(
                "Weitere Exporte",
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                style = MaterialTheme.typography.titleLarge,
            )
            ListItem(
                headlineContent = { Text("${document.label} teilen") },
                modifier = Modifier.clickable { showSheet = false; onShare(document) },
                supportingContent = { Text("PDF-Datei senden") },
                leadingContent = { Icon(Icons.Rounded.Share, contentDescription = null) },
            )
            // Share-all and ZIP entries are offered under the same two-or-more rule as the
            // switcher strip, and they pass the full document list.
            if (result.documents.size > 1) {
                ListItem(
                    headlineContent = { Text("Alle Stimmen teilen") },
                    modifier = Modifier.clickable { showSheet = false; onShareAll(result.documents) },
                    supportingContent = { Text("Alle PDF-Dateien gemeinsam senden") },
                    leadingContent = { Icon(Icons.Rounded.Share, contentDescription = null) },
                )
                ListItem(
                    headlineContent = { Text("Alle Stimmen als ZIP speichern") },
                    modifier = Modifier.clickable { showSheet = false; onSaveAllZip(result.documents) },
                    supportingContent = { Text("Alle PDF-Dateien in einer ZIP-Datei ablegen") },
                    leadingContent = { Icon(Icons.Rounded.Archive, contentDescription = null) },
                )
            }
            // Informational text only; no action is attached to it.
            Text(
                "Android exportiert derzeit die erzeugten PDF-Ergebnisse. Einzelstimmen und editierbare MusicXML/MIDI-Formate erscheinen hier erst, wenn die mobile Analyse sie selbst erzeugt.",
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 18.dp),
                color = mutedInk,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(modifier = Modifier.height(18.dp))
        }
    }

    if (showDeleteDialog) {
        // Only the confirm button calls onDelete, after first hiding the dialog. Dismissing or
        // pressing cancel just clears the flag.
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(onClick = { showDeleteDialog = false; onDelete() }) {
                    Text("Löschen", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) {
                    Text("Abbrechen")
                }
            },
            title = { Text("Ergebnis löschen?") },
            text = { Text("${result.title} und die gespeicherten PDF-Dateien werden dauerhaft aus dem App-Speicher entfernt.") },
        )
    }
}

/**
 * Page count and pager position belong to one document. A change of uri recounts pages, and a
 * change of id resets the pager to the first page.
 */
@Composable
private fun PdfPagePreview(document: StoredResultDocument, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Starts from the stored count, raised to at least 1 so the pager always has a page. For
    // example, a stored 0 shows one page. The value is replaced once countPdfPages finishes on the
    // IO dispatcher, and it is recomputed when document.uri changes.
    val pageCount by produceState(initialValue = document.pageCount.coerceAtLeast(1), key1 = document.uri) {
        value = withContext(Dispatchers.IO) { countPdfPages(context, document) }
    }
    // The lambda reads the state each time, so the pager picks up the counted value without being
    // recreated.
    val pagerState = rememberPagerState(pageCount = { pageCount })

    // Start at the first page whenever another document is shown
    LaunchedEffect(document.id) {
        // Skips the scroll when already on page 0, so opening the first document does not trigger
        // a needless jump.
        if (pagerState.currentPage != 0) pagerState.scrollToPage(0)
    }

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(26.dp))
            .background(Color.White),
        contentAlignment = Alignment.Center,
    ) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            userScrollEnabled = pageCount > 1,
        ) { pageIndex ->
            PdfPageBitmap(document, pageIndex, Modifier.fillMaxSize())
        }
        // The indicator appears only with several pages. It is 1-based: currentPage 0 of 3 reads
        // "Seite 1 von 3". Swiping is disabled in the same single-page case.
        if (pageCount > 1) {
            Surface(
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp),
                shape = RoundedCornerShape(18.dp),
                color = ink.copy(alpha = 0.84f),
                contentColor = Color.White,
            ) {
                Text(
                    "Seite ${pagerState.currentPage + 1} von $pageCount",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

/**
 * Each pager page renders its own bitmap independently, keyed on uri and page index, so a page
 * loads again when it is recreated for another document or index.
 */
@Composable
private fun PdfPageBitmap(document: StoredResultDocument, pageIndex: Int, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The value stays null until renderPdfPageBitmap returns on the IO dispatcher. If the render
    // yields null, the loading placeholder simply remains.
    val bitmap by produceState<Bitmap?>(initialValue = null, key1 = document.uri, key2 = pageIndex) {
        value = withContext(Dispatchers.IO) { renderPdfPageBitmap(context, document, pageIndex) }
    }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Copied into a local value because a delegated state property cannot be smart-cast to
        // non-null.
        val loaded = bitmap
        if (loaded != null) {
            // Fit scaling keeps the whole page visible inside the 12 dp inset, whatever the page's
            // aspect ratio.
            Image(
                bitmap = loaded.asImageBitmap(),
                contentDescription = "PDF-Seite ${pageIndex + 1}",
                modifier = Modifier.fillMaxSize().padding(12.dp),
                contentScale = ContentScale.Fit,
            )
        } else {
            // Shown both while rendering is in progress and when no bitmap was produced.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Rounded.Description, contentDescription = null, modifier = Modifier.size(38.dp), tint = violet)
                Text("Seite wird geladen …", modifier = Modifier.padding(top = 8.dp), color = mutedInk)
            }
        }
    }
}
