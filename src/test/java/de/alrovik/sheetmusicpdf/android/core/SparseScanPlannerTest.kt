package de.alrovik.sheetmusicpdf.android.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Frames of one page whose signature has ink in the given columns of a 10×1 signature. */
internal fun frame(timeUs: Long, vararg inkColumns: Int, cursor: Boolean = false) = FrameObservation(
    timeUs = timeUs,
    pages = listOf(PageObservation(BinarySignature(10, 1, ByteArray(10) { if (it in inkColumns) 1 else 0 }), 1f)),
    playbackCursor = cursor,
)

class SparseScanPlannerTest {
    @Test
    fun initialIntervalsAreClampedToFourToTenSeconds() {
        // 100 s / 40 = 2.5 s is raised to 4 s; 1000 s / 40 = 25 s is lowered to 10 s.
        assertEquals((0L until 100_000_000L step 4_000_000L).toList() + 99_999_000L, SparseScanPlanner.initialTimes(100_000_000L))
        val long = SparseScanPlanner.initialTimes(1_000_000_000L)
        assertEquals(10_000_000L, long[1] - long[0])
        assertEquals(999_999_000L, long.last())
        assertEquals(listOf(0L), SparseScanPlanner.initialTimes(1_000L))
        assertEquals(emptyList<Long>(), SparseScanPlanner.initialTimes(0L))
    }

    @Test
    fun refinementOnlyOnChangedWideGaps() {
        val times = SparseScanPlanner.refinementTimes(
            listOf(
                frame(0L, 1, 2),
                frame(4_000_000L, 1, 2), // unchanged wide gap
                frame(8_000_000L, 7, 8), // changed wide gap
                frame(10_000_000L, 1, 2), // changed, but only 2 s wide
            ),
        )
        assertEquals(listOf(6_000_000L), times)
    }

    @Test
    fun validationPicksSpreadMidpoints() {
        val initial = (0L..30L).map { it * 4_000_000L }
        val picks = SparseScanPlanner.validationTimes(124_000_000L, initial)
        assertEquals(12, picks.size)
        assertEquals(2_000_000L, picks.first())
        assertEquals(listOf(0, 2, 5, 7, 10).map { it * 4_000_000L + 2_000_000L }, picks.take(5))
        assertEquals(listOf(2_000_000L), SparseScanPlanner.validationTimes(4_000_000L, listOf(0L, 4_000_000L)))
    }

    @Test
    fun playbackIsLikelyWithCursorsOrSmallMoves() {
        val cursors = (0L..9L).map { frame(it * 4_000_000L, 1, cursor = it < 2) }
        assertTrue(SparseScanPlanner.playbackLikely(cursors))
        // Frames 1 s apart whose ink moves by one column: similarity 0.5, a small move.
        val moving = (0..8).map { frame(it * 1_000_000L, it, it + 1) }
        assertTrue(SparseScanPlanner.playbackLikely(moving))
        // The same frames sampled sparsely (median gap above 2.5 s) tell nothing.
        assertFalse(SparseScanPlanner.playbackLikely(moving.map { it.copy(timeUs = it.timeUs * 4) }))
        // Whole-page changes are no playback.
        assertFalse(SparseScanPlanner.playbackLikely((0..8).map { frame(it * 1_000_000L, it % 2 * 5, it % 2 * 5 + 1) }))
    }
}
