/*
 * Checks ResultHistoryStore's loading and deleting against real files and preferences, and
 * ScorePdfWriter's page breaking, file naming and empty-input error. The history is read and
 * edited directly as the JSON string under the results key of these preferences, which sets up
 * states the store must repair when it loads.
 */
package de.alrovik.sheetmusicpdf.android.ui

import android.graphics.Bitmap
import android.graphics.Color
import de.alrovik.sheetmusicpdf.android.AppTest
import de.alrovik.sheetmusicpdf.android.core.AnalysisResult
import de.alrovik.sheetmusicpdf.android.core.ScorePdfWriter
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** ResultHistoryStore and ScorePdfWriter on the app's files. */
class StoreAndWriterTest : AppTest() {
    private val preferences get() = context.getSharedPreferences("sheetmusicpdf-result-history", 0)

    private fun image(width: Int, height: Int) =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) }

    @Test
    fun resultsWithoutTheirPdfAreDroppedAndPageCountsAreReread() {
        val gone = storeResult("Weg")
        val kept = storeResult("Bleibt")
        // The history now holds an entry whose PDF is gone, and load must drop it.
        File(resultsDir, gone.documents.single().storageName).delete()
        // A wrong stored page count is corrected from the PDF and written back.
        val history = JSONArray(preferences.getString("results", null))
        history.getJSONObject(0).getJSONArray("documents").getJSONObject(0).put("pageCount", 5)
        preferences.edit().putString("results", history.toString()).commit()

        val loaded = ResultHistoryStore(context).load()
        assertEquals(listOf(kept.id), loaded.map { it.id })
        assertEquals(1, loaded.single().pageCount)
        // The corrected count must also be written back to preferences, not only returned.
        assertTrue(preferences.getString("results", null)!!.contains("\"pageCount\":1"))
    }

    @Test
    fun deleteKeepsAPdfThatAnotherResultStillUses() {
        val first = storeResult("Etüde")
        val pdf = File(resultsDir, first.documents.single().storageName)
        val store = ResultHistoryStore(context)
        // A second result points at the same PDF file, so two history entries now share it.
        val second = store.persist(AnalysisResult.Success("Etüde", first.documents.single().uri, pdf.name, 1, 1))
        // Deleting one owner while the other still uses the PDF frees 0 bytes and keeps the file;
        // deleting the last owner returns the file's size and removes it.
        assertEquals(0L, store.delete(first.id))
        assertTrue(pdf.exists())
        val size = pdf.length()
        assertEquals(size, store.delete(second.id))
        assertFalse(pdf.exists())
        assertEquals(emptyList<StoredAnalysisResult>(), store.load())
    }

    @Test
    fun theWriterBreaksPagesAndNamesTheFile() {
        // Scaled to the usable width, six 1000×200 systems fill a page; the seventh starts another.
        val output = ScorePdfWriter(context, "Bach: Suite/1").use { writer ->
            repeat(7) { writer.addScoreImage(image(1000, 200)) }
            assertEquals(7, writer.systemCount)
            writer.finish()
        }
        // Seven systems give two pages, and the page count read from the output agrees with the
        // one the writer reports.
        assertEquals(2, output.pageCount)
        assertEquals(2, output.writerPageCount)
        // The colon and the slash of the title each become _, and _digits follows before .pdf.
        assertTrue(output.file.name, output.file.name.matches(Regex("Bach_ Suite_1_\\d+\\.pdf")))

        // A system too tall for a page is fitted to its height and fills it.
        val tall = ScorePdfWriter(context, " ").use { writer ->
            writer.addScoreImage(image(100, 2000))
            // A 10 px system after the page the tall one filled starts a second page.
            writer.addScoreImage(image(100, 10))
            writer.finish()
        }
        assertEquals(2, tall.pageCount)
        // A blank title falls back to the Noten_ prefix.
        assertTrue(tall.file.name.startsWith("Noten_"))

        // finish throws when no system was added, and use still closes the writer on the way out.
        val empty = assertThrows(IllegalArgumentException::class.java) { ScorePdfWriter(context, "Leer").use { it.finish() } }
        assertEquals("Keine Notensysteme für PDF vorhanden.", empty.message)
    }
}
