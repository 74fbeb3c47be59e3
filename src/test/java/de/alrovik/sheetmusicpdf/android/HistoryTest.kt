/*
 * Checks that finished analyses survive a new launch, and that deleting one from the result screen
 * or the home list removes both its history entry and its PDF file.
 */
package de.alrovik.sheetmusicpdf.android

import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HistoryTest : AppTest() {
    @Test
    fun aResultSurvivesANewStartOpensAndIsDeletedFromTheResultScreen() {
        val first = launch(
            Intent(Intent.ACTION_SEND).setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(scoreVideo("1", seconds = 2))),
        )
        tap("Analysieren")
        waitForText("Analyse abgeschlossen")
        // Destroying the activity before launching again makes the history come from storage
        // rather than from the running screen.
        first.pause().stop().destroy()

        launch()
        assertTrue(shows("Letzte Analysen"))
        val pdf = resultsDir.listFiles()!!.single()
        tap("Video")
        waitForText("Analyse abgeschlossen")
        // The trash button asks for confirmation, and only Löschen deletes; the home screen then
        // shows Datei again.
        tap("🗑")
        tap("Löschen")
        waitForText("Datei")
        assertFalse(shows("Letzte Analysen"))
        assertFalse(pdf.exists())
    }

    @Test
    fun aResultIsDeletedFromTheHomeListAfterTheConfirmation() {
        val kept = storeResult("Sonate")
        val deleted = storeResult("Etüde")
        launch()
        // The newest result comes first.
        tapDescription("Analyse löschen")
        waitForText("Ergebnis löschen?")
        assertTrue(shows("Etüde und die gespeicherten PDF-Dateien werden dauerhaft aus dem App-Speicher entfernt."))
        tap("LÖSCHEN")
        waitFor { !shows("Etüde") }
        assertTrue(shows("Sonate"))
        assertFalse(File(resultsDir, deleted.documents.single().storageName).exists())
        // Only the kept result's PDF may remain in the results folder.
        assertEquals(listOf(kept.documents.single().storageName), resultsDir.list()!!.toList())
    }
}
