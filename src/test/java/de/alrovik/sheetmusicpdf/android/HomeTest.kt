/*
 * Tests the home screen: its texts and history list, choosing a video through the system file
 * picker, and receiving a shared video at launch and while the activity runs.
 */
package de.alrovik.sheetmusicpdf.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeTest : AppTest() {
    @Test
    fun startShowsTheHomeScreenAndTheHistory() {
        val first = launch()
        listOf("SheetMusic", "PDF", "YouTube-Link", "Datei").forEach { assertTrue(it, shows(it)) }
        assertFalse(shows("Letzte Analysen"))
        first.pause().stop().destroy()

        val stored = storeResult("Etüde")
        launch()
        // The expected line uses the same pattern and Locale.GERMANY, applied to the stored
        // completion time.
        val meta = SimpleDateFormat("dd.MM. · HH:mm", Locale.GERMANY).format(Date(stored.completedAtEpochMs)) + " · 1 Seite"
        waitFor(5_000) { shows("Letzte Analysen") }
        assertTrue(shows("Etüde"))
        assertTrue(meta, shows(meta))
    }

    @Test
    fun chooseALocalVideoThroughDatei() {
        val activity = launch().get()
        tap("Datei")
        // Robolectric records the picker intent instead of showing a picker. receiveResult then
        // returns the chosen Uri as the picker would.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        val video = Uri.fromFile(scoreVideo("1", seconds = 2))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(video))
        waitForText("Analysieren")
        assertTrue(shows("Video"))
    }

    @Test
    fun aVideoSharedAtLaunchAndWhileRunning() {
        val share = Intent(Intent.ACTION_SEND).setType("video/mp4")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(scoreVideo("1", seconds = 2)))
        val controller = launch(Intent(share))
        waitForText("Analysieren")

        tapDescription("Entfernen")
        waitForText("Datei")
        assertFalse(shows("Analysieren"))

        // Delivering the same share again as a new intent must reopen the video and become the
        // activity's current intent.
        controller.newIntent(share)
        waitForText("Analysieren")
        assertEquals(share, controller.get().intent)
    }
}
