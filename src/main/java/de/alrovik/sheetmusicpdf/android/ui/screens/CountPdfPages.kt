/*
 * Counts a stored result PDF's pages off the main thread and never returns less than 1.
 */
package de.alrovik.sheetmusicpdf.android.ui.screens

import android.content.Context
import android.graphics.pdf.PdfRenderer
import de.alrovik.sheetmusicpdf.android.ui.StoredResultDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun countPdfPages(
    context: Context,
    document: StoredResultDocument
): Int = withContext(Dispatchers.IO) {
    runCatching {
        // If no descriptor is returned or anything throws, the document's stored pageCount is used
        // instead, so a stored 0 or a negative count becomes 1.
        context.contentResolver.openFileDescriptor(document.uri, "r")?.use { descriptor ->
            PdfRenderer(descriptor).use { renderer -> renderer.pageCount.coerceAtLeast(1) }
        } ?: document.pageCount.coerceAtLeast(1)
    }.getOrNull()
        ?: document.pageCount.coerceAtLeast(1)
}
