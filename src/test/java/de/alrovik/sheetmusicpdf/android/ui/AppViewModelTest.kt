/*
 * Tests AppViewModel with a fake resolver and a fake engine, so the test controls all timing.
 * Analysis events are pushed by hand into a channel, and a YouTube lookup blocks on a latch until
 * the test releases it. settle drains the Robolectric main looper until a condition holds, which
 * lets the model's main-thread work run between steps. The cases cover progress that must not move
 * back, a completed result whose PDF is missing, a lookup that ends after the selection was
 * cleared, a cancel that races the save, and a delete that fails.
 */
package de.alrovik.sheetmusicpdf.android.ui

import android.net.Uri
import android.os.Looper
import de.alrovik.sheetmusicpdf.android.AppTest
import de.alrovik.sheetmusicpdf.android.core.AnalysisEngine
import de.alrovik.sheetmusicpdf.android.core.AnalysisEvent
import de.alrovik.sheetmusicpdf.android.core.AnalysisProgress
import de.alrovik.sheetmusicpdf.android.core.AnalysisResult
import de.alrovik.sheetmusicpdf.android.core.AnalysisStage
import de.alrovik.sheetmusicpdf.android.core.VideoDescriptor
import de.alrovik.sheetmusicpdf.android.core.VideoSource
import de.alrovik.sheetmusicpdf.android.source.VideoSourceResolver
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppViewModelTest : AppTest() {
    /**
     * Unlimited capacity, so trySend never fails or suspends, whatever the model has collected so
     * far.
     */
    private val events = Channel<AnalysisEvent>(Channel.UNLIMITED)
    private val lookup = CountDownLatch(1)
    private var lookupReturned = false
    private var analysisEnded = false
    /**
     * Built lazily on first use inside a test, with the two fakes defined here.
     */
    private val model by lazy {
        AppViewModel(
            context,
            object : VideoSourceResolver {
                override suspend fun resolve(source: VideoSource): VideoDescriptor {
                    // A YouTube link is looked up off the main thread until the test lets it finish.
                    if (source is VideoSource.Youtube) {
                        // The wait runs on Dispatchers.IO, so the main looper stays free for
                        // settle to idle. The finally sets the flag even when the call is
                        // cancelled.
                        try { withContext(Dispatchers.IO) { lookup.await() } } finally { lookupReturned = true }
                    }
                    return VideoDescriptor("Etüde", source)
                }
            },
            object : AnalysisEngine {
                // Each call returns a flow over the same channel. onCompletion runs on normal end,
                // failure or cancellation alike, so analysisEnded also reports a cancelled
                // collection.
                override fun analyze(video: VideoDescriptor) = events.receiveAsFlow().onCompletion { analysisEnded = true }
            },
        )
    }

    /**
     * Idles the main looper and then checks until. The 20 ms sleep between rounds lets work on
     * other threads move on, and after 10 s it fails with an error.
     */
    private fun settle(until: () -> Boolean = { true }) {
        val deadline = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < deadline)
        error("Timed out")
    }

    @Test
    fun progressNeverMovesBackAndAFailedSaveShowsTheError() {
        model.acceptSharedVideo(Uri.parse("file:///video.mp4"))
        settle { model.state.value.descriptor != null }
        model.startAnalysis()
        events.trySend(AnalysisEvent.Progress(AnalysisProgress(AnalysisStage.ReadingVideo, 0.5f)))
        settle()
        events.trySend(AnalysisEvent.Progress(AnalysisProgress(AnalysisStage.FindingScore, 0.3f)))
        settle()
        // The stage moves on to FindingScore, but the fraction stays at the highest value seen,
        // 0.5, and does not drop to 0.3.
        assertEquals(AnalysisProgress(AnalysisStage.FindingScore, 0.5f), model.state.value.analysis)

        // fehlt.pdf is never written to resultsDir, so saving must fail with the error below, stay
        // on the analysis screen with no progress and add nothing to the history.
        events.trySend(AnalysisEvent.Completed(AnalysisResult.Success("Etüde", Uri.EMPTY, "fehlt.pdf", 1, 1)))
        settle { model.state.value.error != null }
        assertEquals("Erzeugte PDF ist nicht mehr verfügbar.", model.state.value.error)
        assertEquals(AppScreen.Analysis, model.state.value.screen)
        assertEquals(null, model.state.value.analysis)
        assertEquals(emptyList<StoredAnalysisResult>(), model.state.value.history)
    }

    @Test
    fun aClearedResolveAndACancelledSaveShowNoError() {
        model.acceptSharedText("https://youtu.be/G2L15kDO9Wr")
        // The selection is cleared before the lookup is released, so its late result must be
        // dropped without raising an error.
        model.clearSelection()
        lookup.countDown()
        settle { lookupReturned }
        assertEquals(null, model.state.value.source)
        assertEquals(null, model.state.value.error)

        model.acceptSharedVideo(Uri.parse("file:///video.mp4"))
        settle { model.state.value.descriptor != null }
        model.startAnalysis()
        File(resultsDir, "Etüde.pdf").writeText("%PDF-1.4")
        // Cancelled while the result is being saved: the store waits for this lock to make its Uri.
        synchronized(providerCache) {
            events.trySend(AnalysisEvent.Completed(AnalysisResult.Success("Etüde", Uri.EMPTY, "Etüde.pdf", 1, 1)))
            model.cancelAnalysis()
        }
        settle { analysisEnded }
        assertEquals(AppScreen.Home, model.state.value.screen)
        assertEquals(null, model.state.value.error)
    }

    @Test
    fun aFailedDeleteKeepsTheHistory() {
        val stored = storeResult("Etüde")
        val pdf = File(resultsDir, stored.documents.single().storageName)
        // Even root cannot delete an immutable file.
        check(ProcessBuilder("chattr", "+i", pdf.path).start().waitFor() == 0)
        try {
            model.deleteResult(stored.id)
            settle { model.state.value.error != null }
        } finally {
            // Runs in finally, so the file does not stay immutable when waiting for the error
            // times out.
            ProcessBuilder("chattr", "-i", pdf.path).start().waitFor()
        }
        assertEquals("PDF konnte nicht gelöscht werden: ${pdf.name}", model.state.value.error)
        assertEquals(listOf(stored.id), model.state.value.history.map { it.id })
        // A fresh store reads the persisted history, showing the entry was kept on disk and not
        // only in the state.
        assertEquals(listOf(stored.id), ResultHistoryStore(context).load().map { it.id })
    }
}
