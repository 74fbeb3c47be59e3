/*
 * Renders one page of a stored result PDF into a 1000-pixel-wide bitmap on the IO dispatcher. It
 * returns null if the file can't be opened or the index is past the end. A negative index or a
 * rendering failure throws, and runCatching turns that into null.
 */
package de.alrovik.sheetmusicpdf.android.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.graphics.pdf.PdfRenderer
import de.alrovik.sheetmusicpdf.android.ui.StoredResultDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun renderPdfPageBitmap(
    context: Context,
    document: StoredResultDocument,
    pageIndex: Int
) = withContext(Dispatchers.IO) {
    runCatching {
        context.contentResolver.openFileDescriptor(document.uri, "r")?.use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                if (pageIndex >= renderer.pageCount) return@use null
                renderer.openPage(pageIndex).use { page ->
                    // Fixed render width; height follows the page's aspect ratio
                    val width = 1000
                    // Example: a 595×842 page gives 1000*842/595 ≈ 1415 px tall. The floor of 1
                    // keeps createBitmap from getting a zero height.
                    val height = (width * page.height.toFloat() / page.width).toInt().coerceAtLeast(1)
                    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                        // The bitmap is filled white before rendering, so areas the page doesn't
                        // paint come out white instead of transparent.
                        eraseColor(AndroidColor.WHITE)
                        page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    }
                }
            }
        }
    }.getOrNull()
}
