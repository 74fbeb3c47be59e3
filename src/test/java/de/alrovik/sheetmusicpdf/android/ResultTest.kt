/*
 * Opens a stored result and checks the whole result screen in order: the summary and a rendered
 * first PDF page, export through the document picker, sharing through a chooser, and a second
 * export whose answer arrives after the activity was recreated. The stored result's single
 * document gives both the bytes each export must match and the Uri the share must carry. Each step
 * starts from the screen the previous one left, so the taps cannot be reordered freely.
 */
package de.alrovik.sheetmusicpdf.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithContentDescription
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ResultTest : AppTest() {
    @Test
    fun previewExportAndShareOfTheResult() {
        val stored = storeResult("Etüde")
        val pdf = File(resultsDir, stored.documents.single().storageName)
        val controller = launch()
        val activity = controller.get()
        tap("Etüde")
        waitForText("Analyse abgeschlossen")
        assertTrue(shows("1 Seiten · 1 Notensysteme"))
        waitFor { compose.onAllNodesWithContentDescription("PDF-Seite 1").fetchSemanticsNodes().isNotEmpty() }

        tap("PDF exportieren")
        // No picker opens under Robolectric; the started intent is only recorded, and the test
        // answers it with a file Uri in the cache as the chosen target, so the exported bytes can
        // be compared with the stored PDF.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        assertEquals("Etüde.pdf", request.intent.getStringExtra(Intent.EXTRA_TITLE))
        val copy = File(context.cacheDir, "export.pdf")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(copy)))
        compose.waitForIdle()
        assertArrayEquals(pdf.readBytes(), copy.readBytes())
        assertEquals("Gespeichert", ShadowToast.getTextOfLatestToast())

        tap("Link teilen / weitere Exporte")
        tap("Gesamtpartitur teilen")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        assertEquals(stored.documents.single().uri, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        // The send intent must grant read access to the content Uri, or the receiving app could
        // not open the shared PDF.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // The activity is recreated (a rotation) while the picker is open.
        tap("PDF exportieren")
        val again = shadowOf(activity).nextStartedActivityForResult
        // Deleting the first copy means the byte comparison below passes only if the second export
        // wrote the file again.
        copy.delete()
        controller.recreate()
        // The answer goes to the recreated activity's registry under the request code issued
        // before recreation, so it reaches the app only if its launcher was registered again on
        // the new activity.
        controller.get().activityResultRegistry.dispatchResult(again.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(copy)))
        compose.waitForIdle()
        assertArrayEquals(pdf.readBytes(), copy.readBytes())
    }
}
