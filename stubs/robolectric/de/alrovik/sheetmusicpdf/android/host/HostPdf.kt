// Stand-in for the device's PDF engine, which Robolectric (the app's host here) lacks: shadows of
// android.graphics.pdf.PdfDocument, PdfRenderer and PdfRenderer.Page that write and read real PDFs
// through PDFBox. Registered for every run in src/test/resources/robolectric.properties.
package de.alrovik.sheetmusicpdf.android.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.image.BufferedImage
import java.io.FileInputStream
import java.io.OutputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Each page draws on a real bitmap at twice its size in points; writeTo puts one image per page. */
@Implements(PdfDocument::class)
class HostPdfDocument {
    @RealObject
    private lateinit var realDocument: PdfDocument
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, Bitmap>>()
    private var current: Pair<PdfDocument.PageInfo, Bitmap>? = null

    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        check(current == null) { "current page not finished!" }
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth * SCALE, pageInfo.pageHeight * SCALE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { scale(SCALE.toFloat(), SCALE.toFloat()) }
        current = pageInfo to bitmap
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas),
            ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo),
        )
    }

    /**
     * The page argument is ignored and whatever page is current gets finished, whereas Android
     * throws when the argument is not the current page.
     */
    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        pages += checkNotNull(current) { "no current page" }
        current = null
    }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        PDDocument().use { document ->
            for ((info, bitmap) in pages) {
                val page = PDPage(PDRectangle(info.pageWidth.toFloat(), info.pageHeight.toFloat()))
                document.addPage(page)
                // Each page is stored as one raster image here, unlike Android, where drawn text
                // and shapes stay vector content in the PDF.
                val image = LosslessFactory.createFromImage(document, bitmap.toImage())
                PDPageContentStream(document, page).use { content ->
                    content.drawImage(image, 0f, 0f, info.pageWidth.toFloat(), info.pageHeight.toFloat())
                }
            }
            document.save(out)
        }
    }

    @Implementation
    protected fun close() {
        pages.forEach { it.second.recycle() }
        pages.clear()
        current = null
        // Releases the guard that the real constructor opened.
        ReflectionHelpers.callInstanceMethod<Unit>(ReflectionHelpers.getField<Any>(realDocument, "mCloseGuard"), "close")
    }

    private companion object {
        const val SCALE = 2
    }
}

/** Opens the descriptor's PDF with PDFBox. */
@Implements(PdfRenderer::class)
class HostPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer
    internal var document: PDDocument? = null

    /**
     * Unlike this stub, Android's renderer takes ownership of the descriptor and closes it when
     * the renderer is closed.
     */
    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // The caller keeps and closes the descriptor.
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    protected fun getPageCount(): Int = checkNotNull(document) { "Already closed" }.numberOfPages

    /**
     * Android throws while another page of the renderer is still open; this stub lets several
     * pages be open at once.
     */
    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until getPageCount()) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, realRenderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    protected fun close() {
        document?.close()
        document = null
    }
}

/** A page's size in points, and rendering that scales the page onto the whole bitmap. */
@Implements(PdfRenderer.Page::class)
class HostPdfRendererPage {
    private lateinit var document: PDDocument
    private var index = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        document = checkNotNull(Shadow.extract<HostPdfRenderer>(renderer).document)
        this.index = index
    }

    @Implementation
    protected fun getIndex(): Int = index

    @Implementation
    protected fun getWidth(): Int = document.getPage(index).mediaBox.width.toInt()

    @Implementation
    protected fun getHeight(): Int = document.getPage(index).mediaBox.height.toInt()

    /**
     * destClip, transform and renderMode are ignored here, unlike Android, which applies a given
     * transform and clip instead of always filling the whole bitmap.
     */
    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val image = destination.toImage(BufferedImage.TYPE_INT_ARGB)
        val graphics = image.createGraphics()
        graphics.scale(destination.width / getWidth().toDouble(), destination.height / getHeight().toDouble())
        PDFRenderer(document).renderPageToGraphics(index, graphics)
        graphics.dispose()
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        destination.setPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
    }

    @Implementation
    protected fun close() = Unit
}

private fun Bitmap.toImage(type: Int = BufferedImage.TYPE_INT_RGB): BufferedImage {
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    return BufferedImage(width, height, type).apply { setRGB(0, 0, width, height, pixels, 0, width) }
}
