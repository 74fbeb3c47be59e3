/*
 * One run of samples reduced to a single state between two timestamps, with a representative
 * observation.
 */
package de.alrovik.sheetmusicpdf.android.core

data class ReducedState(
    val firstTimeUs: Long,
    val lastTimeUs: Long,
    val sampleCount: Int,
    val representative: FrameObservation,
    val rereadTimesUs: List<Long> = emptyList(),
) {
    /**
     * Clamped at zero, so firstTimeUs 500 and lastTimeUs 200 give 0 instead of -300.
     */
    val durationUs: Long
        get() = maxOf(0, lastTimeUs - firstTimeUs)
}
