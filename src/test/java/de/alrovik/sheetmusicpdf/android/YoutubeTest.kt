/*
 * Runs the YouTube link path end to end against a local YoutubeStandIn server that serves one
 * generated score video. Before each test the video is copied into the folder the server serves,
 * and the youtube.base.url property sends the NewPipe watch-page request to that server; after
 * each test the server is closed. One test covers the link sheet's validation and its paste
 * button, the other a link shared as plain text through to a finished analysis.
 */
package de.alrovik.sheetmusicpdf.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import standin.YoutubeStandIn

/** The YouTube path against the YouTube stand-in on loopback, through the NewPipe replacement. */
class YoutubeTest : AppTest() {
    private lateinit var server: YoutubeStandIn
    private lateinit var link: String

    @Before
    fun serveAScoreVideo() {
        val folder = File("target/test-youtube").apply { mkdirs() }
        scoreVideo("1,2", seconds = 3).copyTo(File(folder, "Etüde.mp4"), overwrite = true)
        server = YoutubeStandIn.start(folder, 0)
        // StreamingService.baseUrl reads this property on each call, so every watch page is
        // fetched from the local server instead of the public host.
        System.setProperty("youtube.base.url", server.baseUrl())
        // The id comes from the server's own mapping of the file name, so this link resolves to
        // the copied video.
        link = "https://youtu.be/${YoutubeStandIn.idOf("Etüde.mp4")}"
    }

    @After
    fun stopServer() = server.close()

    @Test
    fun aLinkTypedOrPastedInTheLinkSheet() {
        launch()
        tap("YouTube-Link")
        waitForText("Einfügen")
        // Invalid text goes in first, so the later paste must also clear the error it causes.
        compose.onNode(hasSetTextAction()).performTextInput("kein Link")
        tap("Öffnen")
        waitForText("Kein gültiger YouTube-Link.")

        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Link", link))
        tap("Einfügen")
        waitForText(link)
        assertFalse(shows("Kein gültiger YouTube-Link."))
        tap("Öffnen")
        waitForText("Analysieren")
        assertTrue(shows("Etüde"))
    }

    @Test
    fun aLinkSharedAsTextIsDownloadedAndAnalysed() {
        launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link))
        waitForText("Analysieren")
        assertTrue(shows("Etüde"))
        tap("Analysieren")
        waitForText("Analyse abgeschlossen")
        assertTrue(shows("1 Seiten · 8 Notensysteme"))
        // Once the analysis is done, no file whose name starts with stream may be left in the
        // cache.
        assertTrue(context.cacheDir.listFiles().orEmpty().none { it.name.startsWith("stream") })
    }
}
