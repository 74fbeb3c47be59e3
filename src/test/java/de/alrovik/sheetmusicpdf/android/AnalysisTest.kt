/*
 * Runs whole analyses in Robolectric on generated videos shared into MainActivity. The tests check
 * the result, the error path and cancelling through what the screen shows.
 */
package de.alrovik.sheetmusicpdf.android

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import de.alrovik.sheetmusicpdf.android.ui.AppViewModel
import java.io.File
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AnalysisTest : AppTest() {
    /**
     * Shares the file as an ACTION_SEND video stream, as another app would, and returns once the
     * start button is shown.
     */
    private fun launchWith(video: File) = launch(
        Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(video)),
    ).also { waitForText("Analysieren") }

    @Test
    fun aScoreVideoBecomesThePdfOfItsSystems() {
        val activity = launchWith(scoreVideo("1,2,3,2")).get()
        val model = ViewModelProvider(activity)[AppViewModel::class.java]
        tap("Analysieren")
        val fractions = mutableListOf<Float>()
        // Fractions are collected while polling, so the list holds samples rather than every
        // event. It must still be non-empty and never decrease.
        waitFor {
            model.state.value.analysis?.let { fractions += it.fraction }
            shows("Analyse abgeschlossen")
        }
        assertTrue(fractions.isNotEmpty())
        assertEquals(fractions.sorted(), fractions)
        // Three pages of four systems each; the repeat of page 2 adds none.
        assertTrue(shows("2 Seiten · 12 Notensysteme"))
        val pdf = resultsDir.listFiles()!!.single()
        // The file itself must hold 2 pages, matching the count on screen.
        assertEquals(2, Loader.loadPDF(pdf).use { it.numberOfPages })
    }

    @Test
    fun aVideoWithoutScoreEndsInTheErrorAndZurueckReturnsHome() {
        // A video of dark frames only must end in the error screen.
        launchWith(scoreVideo("0", seconds = 6))
        tap("Analysieren")
        waitForText("Analyse abgebrochen")
        assertTrue(shows("Keine Notensysteme für PDF vorhanden."))
        tap("Zurück")
        waitForText("Analysieren")
    }

    @Test
    fun abbrechenReturnsHomeAndKeepsNoResult() {
        launchWith(scoreVideo("1,2,3,1,2,3"))
        tap("Analysieren")
        waitForText(" %", substring = true)
        tap("Abbrechen")
        waitForText("Analysieren")
        Thread.sleep(3_000)
        compose.waitForIdle()
        assertTrue(shows("Analysieren"))
        assertTrue(resultsDir.listFiles().orEmpty().isEmpty())
        // After the wait, the cancelled run must have left neither a PDF nor a history entry.
        assertTrue(!shows("Letzte Analysen"))
    }
}
