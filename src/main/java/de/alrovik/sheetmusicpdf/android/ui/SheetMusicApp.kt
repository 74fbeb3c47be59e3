/*
 * Top-level Compose UI that shows the screen named by the view model's state and lays the link
 * sheet over it, routing screen callbacks either to the model or to local file actions. Picking a
 * video goes through the system document picker into the model. Saving one PDF or a ZIP of several
 * goes through create-document pickers: the chosen ids are stored in saveable state just before
 * the launch, and the callback looks them up in the current result and copies the bytes with the
 * content resolver. Sharing builds send intents that grant read access to the PDF URIs.
 */
package de.alrovik.sheetmusicpdf.android.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import de.alrovik.sheetmusicpdf.android.ui.screens.AnalysisScreen
import de.alrovik.sheetmusicpdf.android.ui.screens.HomeScreen
import de.alrovik.sheetmusicpdf.android.ui.screens.LinkSheet
import de.alrovik.sheetmusicpdf.android.ui.screens.ResultScreen
import de.alrovik.sheetmusicpdf.android.ui.theme.SheetMusicTheme
import de.alrovik.sheetmusicpdf.android.ui.theme.cream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Takes the view model from the default factory unless a caller passes one, so a preview or test
 * can inject its own.
 */
@Composable
fun SheetMusicApp(model: AppViewModel = viewModel()) {
    // Collection pauses while the lifecycle is below started, so the screens below only recompose
    // from updates while the app is visible.
    val state by model.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Held across the picker round trip, also when the activity is recreated meanwhile, because the
    // save-launcher callback reads the document from here rather than from its argument. The ids are
    // saved; the documents are those of the shown result.
    var pdfToSave by rememberSaveable { mutableStateOf<String?>(null) }
    // Stays empty between exports; if it is still empty when the ZIP callback runs, the export
    // reports failure instead of writing an empty archive.
    var documentsToZip by rememberSaveable { mutableStateOf<List<String>>(emptyList()) }

    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            // The system may refuse a persistable grant; the failure is swallowed so the selection
            // still goes ahead with the URI's current access.
            runCatching {
                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            model.selectLocal(uri, "Video")
        }
    }
    val pdfSaver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { target ->
        val document = state.result?.documents?.firstOrNull { it.id == pdfToSave }
        // The `&&` chain short-circuits, so the copy only runs when both a target and a matching
        // document exist.
        val saved = target != null && document != null && copyContentUri(context, document.uri, target)
        // A null target means the picker was cancelled, so no message is shown.
        if (target != null) {
            val message = if (saved) {
                "Gespeichert"
            } else {
                "Speichern fehlgeschlagen"
            }
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
        // Cleared in every case, including a cancel, so a later save never reuses a stale id.
        pdfToSave = null
    }
    val zipSaver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { target ->
        val documents = state.result?.documents.orEmpty().filter { it.id in documentsToZip }
        val saved = target != null && documents.isNotEmpty() && copyDocumentsAsZip(context, documents, target)
        if (target != null) {
            val message = if (saved) {
                "ZIP gespeichert"
            } else {
                "ZIP-Export fehlgeschlagen"
            }
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
        documentsToZip = emptyList()
    }

    SheetMusicTheme {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(cream),
            contentAlignment = Alignment.TopStart
        ) {
            // Each change of `state.screen` cross-fades the old screen out and the new one in,
            // inside the safe-drawing insets.
            AnimatedContent(
                targetState = state.screen,
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing),
                transitionSpec = { fadeIn() togetherWith fadeOut() },
                label = "main-screen"
            ) { screen ->
                when (screen) {
                    AppScreen.Home -> HomeScreen(
                        descriptor = state.descriptor,
                        resolving = state.isResolving,
                        error = state.error,
                        history = state.history,
                        onVideoClick = { videoPicker.launch(arrayOf("video/*")) },
                        onLinkClick = model::openLinkSheet,
                        onClear = model::clearSelection,
                        onAnalyze = model::startAnalysis,
                        onOpenResult = model::openResult,
                        onDeleteResult = model::deleteResult
                    )
                    AppScreen.Analysis -> AnalysisScreen(
                        title = state.descriptor?.title ?: "Video",
                        thumbnailUrl = state.descriptor?.thumbnailUrl,
                        progress = state.analysis,
                        error = state.error,
                        onCancel = model::cancelAnalysis,
                        onBack = model::returnHome
                    )
                    // If the state is on the result screen but holds no result, this branch
                    // renders nothing.
                    AppScreen.Result -> state.result?.let { result ->
                        ResultScreen(
                            result = result,
                            selectedDocumentId = state.selectedDocumentId,
                            onSelectDocument = model::selectResultDocument,
                            onSave = { document ->
                                pdfToSave = document.id
                                pdfSaver.launch(document.exportFileName)
                            },
                            onShare = { document -> shareDocument(context, document) },
                            onShareAll = { documents -> shareDocuments(context, documents) },
                            onSaveAllZip = { documents ->
                                documentsToZip = documents.map { it.id }
                                zipSaver.launch("${safeFileName(result.title)}_PDFs.zip")
                            },
                            onDelete = { model.deleteResult(result.id) },
                            onDone = model::returnHome
                        )
                    }
                }
            }
            // Drawn after the animated content in the same Box, so the sheet sits above whichever
            // screen is showing.
            if (state.isLinkSheetOpen) {
                LinkSheet(
                    draft = state.linkDraft,
                    error = state.error,
                    onDraftChanged = model::updateLinkDraft,
                    onPaste = model::pasteClipboard,
                    onResolve = model::submitLink,
                    onClose = model::closeLinkSheet
                )
            }
        }
    }
}

/**
 * Setting the URI as clip data as well as the stream extra lets the read-permission flag apply to
 * it when the receiving app is chosen.
 */
private fun shareDocument(context: Context, document: StoredResultDocument) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "application/pdf"
        putExtra(Intent.EXTRA_STREAM, document.uri)
        clipData = ClipData.newRawUri(document.label, document.uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, "PDF teilen"))
}

private fun shareDocuments(context: Context, documents: List<StoredResultDocument>) {
    // A single document uses the plain single-item send action.
    if (documents.size == 1) {
        shareDocument(context, documents.first())
        return
    }
    // Copied into an ArrayList because the parcelable-list extra requires that type.
    val uris = ArrayList(documents.map(StoredResultDocument::uri))
    // The first URI carries the label and every further one is added as an item, so the read grant
    // covers all shared files.
    val clipData = ClipData.newRawUri(documents.first().label, documents.first().uri).apply {
        for (document in documents.drop(1)) addItem(ClipData.Item(document.uri))
    }
    val intent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
        type = "application/pdf"
        putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        this.clipData = clipData
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, "PDFs teilen"))
}

/**
 * A null input or output stream is turned into an exception, so an unopenable source or target and
 * any I/O error all return false. The buffer is 16 × 8192 = 131072 bytes.
 */
private fun copyContentUri(context: Context, source: Uri, destination: Uri): Boolean = runCatching {
    context.contentResolver.openInputStream(source)?.use { input ->
        context.contentResolver.openOutputStream(destination, "w")?.use { output ->
            input.copyTo(output, DEFAULT_BUFFER_SIZE * 16)
        } ?: throw IllegalStateException("Zieldatei kann nicht geöffnet werden.")
    } ?: throw IllegalStateException("Quelldatei kann nicht geöffnet werden.")
}.isSuccess

private fun copyDocumentsAsZip(
    context: Context,
    documents: List<StoredResultDocument>,
    destination: Uri
): Boolean = runCatching {
    // The archive is written through one buffered stream. Closing the ZipOutputStream at the end
    // of `use` writes the archive directory and closes the target stream.
    context.contentResolver.openOutputStream(destination, "w")?.use { output ->
        ZipOutputStream(output.buffered()).use { zip ->
            val usedNames = mutableSetOf<String>()
            // Files are stored in list order under names taken from each document's export name.
            documents.forEachIndexed { index, document ->
                val baseName = document.exportFileName
                // Duplicate entry names get the 1-based position appended before the extension
                val entryName = if (usedNames.add(baseName)) {
                    baseName
                } else {
                    // With no dot in the name, the extension defaults to pdf. For example, "Score"
                    // at index 2 becomes "Score_3.pdf", and a second "Part.pdf" at index 1 becomes
                    // "Part_2.pdf".
                    val extension = baseName.substringAfterLast('.', "pdf")
                    val stem = baseName.substringBeforeLast('.', baseName)
                    "${stem}_${index + 1}.$extension".also(usedNames::add)
                }
                // The entry is opened before its source is read; a document that cannot be opened
                // throws and makes the whole export return false.
                zip.putNextEntry(ZipEntry(entryName))
                context.contentResolver.openInputStream(document.uri)?.use { input ->
                    input.copyTo(zip, DEFAULT_BUFFER_SIZE * 16)
                } ?: throw IllegalStateException("PDF kann nicht gelesen werden: ${document.label}")
                // Closing each entry before the next `putNextEntry` finishes that entry's data.
                zip.closeEntry()
            }
        }
    } ?: throw IllegalStateException("ZIP-Zieldatei kann nicht geöffnet werden.")
}.isSuccess

/**
 * Each run of characters outside the allowed set becomes a single underscore, so "Bach: Suite"
 * becomes "Bach_ Suite". A blank result falls back to "Noten", and the name is then cut to 80
 * characters.
 */
private fun safeFileName(title: String): String = title
    .replace(Regex("[^A-Za-z0-9ÄÖÜäöüß._ -]+"), "_")
    .trim()
    .ifBlank { "Noten" }
    .take(80)
