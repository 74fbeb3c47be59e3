/*
 * Lays score images out top to bottom on 595 by 842 point pages, scales each one to fit inside the
 * margins, then writes the PDF into app storage and returns a FileProvider URI. addScoreImage
 * opens pages lazily through ensurePage and starts a new page when the next image would cross the
 * bottom margin. finish closes the open page, writes the file and reads back its page count. close
 * must still be called afterwards to release the PdfDocument.
 */
package de.alrovik.sheetmusicpdf.android.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.core.content.FileProvider
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.File

class ScorePdfWriter(
    private val context: Context,
    private val title: String,
) : Closeable {
    private val document = PdfDocument()
    private var pageIndex = 0
    private var currentPage: PdfDocument.Page? = null
    /**
     * Top edge of the next image on the current page; reset to MARGIN whenever a page is opened or
     * finished.
     */
    private var cursorY = MARGIN
    private var imagesWritten = 0

    val pageCount: Int get() = pageIndex
    val systemCount: Int get() = imagesWritten

    fun addScoreImage(bitmap: Bitmap) {
        require(bitmap.width > 0 && bitmap.height > 0)
        val usableWidth = PAGE_WIDTH - (MARGIN * 2f)
        val scale = usableWidth / bitmap.width.toFloat()
        var scaledHeight = bitmap.height.toFloat() * scale
        val maxHeight = PAGE_HEIGHT - (MARGIN * 2f)
        // Usable area is 531 by 778. A 500x2000 bitmap scaled to width would be 2124 tall, so the
        // scale becomes 778/2000 = 0.389, and the image is drawn 194.5 wide and centred.
        val finalScale = if (scaledHeight > maxHeight) {
            val constrained = maxHeight / bitmap.height.toFloat()
            scaledHeight = bitmap.height.toFloat() * constrained
            constrained
        } else {
            scale
        }
        val finalWidth = bitmap.width.toFloat() * finalScale
        ensurePage()
        // Height is capped at 778, so any image fits on a fresh page; the cursorY check stops an
        // image at the top of a page from forcing another break.
        if (cursorY > MARGIN && cursorY + scaledHeight > PAGE_HEIGHT - MARGIN) {
            finishOpenPage()
            ensurePage()
        }
        val page = currentPage ?: error("PDF-Seite konnte nicht angelegt werden.")
        val left = (PAGE_WIDTH - finalWidth) / 2f
        val destination = RectF(left, cursorY, left + finalWidth, cursorY + scaledHeight)
        page.canvas.drawBitmap(bitmap, null, destination, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        cursorY += scaledHeight + SYSTEM_GAP
        imagesWritten += 1
    }

    fun finish(): PdfOutput {
        require(imagesWritten > 0) { "Keine Notensysteme für PDF vorhanden." }
        finishOpenPage()
        val directory = File(context.filesDir, "sheetmusicpdf-results").apply { mkdirs() }
        // Runs of other characters collapse to one underscore, so "Suite: 1/2" becomes "Suite_
        // 1_2"; a blank result becomes "Noten".
        val safeTitle = title.replace(Regex("[^A-Za-z0-9ÄÖÜäöüß._ -]+"), "_").trim().ifBlank { "Noten" }
        val file = File(directory, "${safeTitle.take(80)}_${System.currentTimeMillis()}.pdf")
        BufferedOutputStream(file.outputStream(), 8 * 1024).use(document::writeTo)
        // Re-read the written file; fall back to our own page count if it can't be opened.
        val reportedPages = runCatching {
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                PdfRenderer(descriptor).use(PdfRenderer::getPageCount)
            }
        }.getOrDefault(pageCount)
        // The authority has to match a FileProvider configured for the app, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        return PdfOutput(uri, file, reportedPages, pageCount)
    }

    override fun close() {
        finishOpenPage()
        document.close()
    }

    private fun ensurePage() {
        if (currentPage != null) return
        pageIndex += 1
        val info = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageIndex).create()
        val page = document.startPage(info)
        page.canvas.drawColor(Color.WHITE)
        currentPage = page
        cursorY = MARGIN
    }

    private fun finishOpenPage() {
        // Returns without doing anything when no page is open, so calling close after finish does
        // not finish a page twice.
        val page = currentPage ?: return
        document.finishPage(page)
        currentPage = null
        cursorY = MARGIN
    }

    private companion object {
        const val PAGE_WIDTH = 595
        const val PAGE_HEIGHT = 842
        const val MARGIN = 32f
        const val SYSTEM_GAP = 12f
    }
}
