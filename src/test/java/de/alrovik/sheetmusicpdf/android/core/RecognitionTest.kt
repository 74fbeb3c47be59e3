/*
 * Checks the bitmap score analyzer on frames drawn by scoreFrame, and the Android analysis engine
 * both on a generated video and on hand-built observations. The analyzer cases cover page
 * detection, the playback cursor and cutting a page into systems. The engine cases cover stage
 * order and non-decreasing progress, then the reduce and validate rules on lists built with
 * frame(time, inkColumns...), whose pages carry one-row, ten-column ink masks.
 */
package de.alrovik.sheetmusicpdf.android.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import de.alrovik.sheetmusicpdf.android.AppTest
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The analyzer on drawn frames, and the engine's stages and its reduction rules. */
class RecognitionTest : AppTest() {
    private val analyzer = BitmapScoreAnalyzer()

    @Test
    fun theAnalyzerFindsPagesSystemsAndTheCursor() {
        // One score page must be found, with quality of at least 0.2 and no cursor.
        val page = analyzer.observe(scoreFrame(1), 5L)
        assertEquals(1, page.pages.size)
        assertTrue(page.pages.single().quality >= 0.2f)
        assertFalse(page.playbackCursor)
        assertTrue(analyzer.observe(scoreFrame(1, cursor = true), 0L).playbackCursor)
        // A wide coloured sidebar beside the page is no cursor.
        val sidebar = scoreFrame(1).copy(Bitmap.Config.ARGB_8888, true)
        // Paints the last 90 columns of the frame red from top to bottom, a band far wider than a
        // cursor line.
        Canvas(sidebar).drawRect(1190f, 0f, 1280f, 720f, Paint().apply { color = Color.rgb(230, 20, 20) })
        assertFalse(analyzer.observe(sidebar, 0L).playbackCursor)
        // A dark frame and blank paper are no score.
        assertEquals(0, analyzer.observe(scoreFrame(0), 0L).pages.size)
        val blank = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        assertEquals(0, analyzer.observe(blank, 0L).pages.size)

        // scoreFrame(1) must split into four systems, each cut at the full 1280 px width and
        // between 100 and 260 px tall.
        val systems = analyzer.extractScoreSystems(scoreFrame(1))
        assertEquals(4, systems.size)
        assertTrue(systems.all { it.width == 1280 && it.height in 100..260 })
    }

    @Test
    fun theEngineRunsTheStagesInOrderWithRisingProgress() {
        val video = Uri.fromFile(scoreVideo("1,2", seconds = 3))
        val events = runBlocking {
            AndroidAnalysisEngine(context).analyze(VideoDescriptor("Etüde", VideoSource.Local(video, "Etüde"))).toList()
        }
        val progress = events.filterIsInstance<AnalysisEvent.Progress>().map { it.value }
        // distinct keeps each stage's first appearance, so this checks that exactly these stages
        // occur and that they first appear in this order.
        assertEquals(
            listOf(
                AnalysisStage.Preparing, AnalysisStage.ReadingVideo, AnalysisStage.FindingScore,
                AnalysisStage.Reconstructing, AnalysisStage.Checking, AnalysisStage.CreatingPdf,
            ),
            progress.map { it.stage }.distinct(),
        )
        // The fractions must never drop: the list has to equal its own sorted copy.
        assertEquals(progress.map { it.fraction }.sorted(), progress.map { it.fraction })
        val result = (events.last() as AnalysisEvent.Completed).result
        assertEquals(8, result.systemCount)
        assertEquals(1, result.pageCount)
        // The PDF storage name starts with the video title followed by an underscore.
        assertTrue(result.pdfStorageName.startsWith("Etüde_"))
    }

    @Test
    fun reductionDropsTerminalTransientAndDuplicateStates() {
        val empty = { timeUs: Long -> FrameObservation(timeUs, emptyList(), false) }
        // Ordered by time the input runs empty (0), ink 0,1 (1–2), ink 5,6 (3), ink 0,1 (4–5), ink
        // 8,9 (6–7), empty (8): six raw states. The expected counts fit this reading: the two
        // empty ends are terminal, the one-sample state at 3 is transient, and the two ink 0,1
        // runs, then adjacent, merge into one state from 1 to 5 with four samples, leaving 6 to 7
        // with two.
        val reduction = AndroidAnalysisEngine(context).reduce(
            listOf(
                frame(4, 0, 1), empty(0), frame(1, 0, 1), frame(2, 0, 1), frame(3, 5, 6),
                frame(5, 0, 1), frame(6, 8, 9), frame(7, 8, 9), empty(8),
            ),
            playbackLike = false,
        )
        assertEquals(6, reduction.rawStateCount)
        assertEquals(2, reduction.terminalStatesRemoved)
        assertEquals(1, reduction.transientStatesRemoved)
        assertEquals(1, reduction.adjacentDuplicatesRemoved)
        assertEquals(listOf(1L to 5L, 6L to 7L), reduction.states.map { it.firstTimeUs to it.lastTimeUs })
        assertEquals(listOf(4, 2), reduction.states.map { it.sampleCount })
    }

    @Test
    fun validationConfirmsKnownStatesAndAddsMissedOnes() {
        val engine = AndroidAnalysisEngine(context)
        val states = engine.reduce(listOf(frame(1, 0, 1), frame(2, 0, 1), frame(6, 8, 9), frame(7, 8, 9)), false).states
        // The sample at 3 matches the state from 1 and is recorded as its reread, the sample at 9
        // matches neither state and is added as a new one with its own time, and the empty frame
        // at 10 adds nothing.
        val checked = engine.validate(
            states,
            listOf(frame(3, 0, 1), frame(9, 4, 5), FrameObservation(10, emptyList(), false)),
            playbackLike = false,
        )
        assertEquals(listOf(1L, 6L, 9L), checked.map { it.firstTimeUs })
        assertEquals(listOf(listOf(3L), emptyList(), listOf(9L)), checked.map { it.rereadTimesUs })
    }
}
