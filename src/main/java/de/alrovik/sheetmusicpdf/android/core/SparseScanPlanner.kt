/*
 * Picks sample timestamps in microseconds within a duration, with regularTimes building the even
 * grid that initialTimes uses. initialTimes clamps its step to 4–10 s. refinementTimes adds
 * midpoints between sorted neighbours that are far apart and look different. validationTimes picks
 * up to maxSamples midpoints of the initial grid. playbackLikely judges from cursor flags, gaps
 * and frame similarities whether playback is likely.
 */
package de.alrovik.sheetmusicpdf.android.core

import kotlin.math.ceil
import kotlin.math.max

object SparseScanPlanner {
    private const val MIN_INITIAL_INTERVAL_US = 4_000_000L
    private const val MAX_INITIAL_INTERVAL_US = 10_000_000L
    /**
     * Neighbours must be more than 2.8 s apart before refinementTimes places a midpoint between
     * them.
     */
    private const val REFINEMENT_GAP_US = 2_800_000L

    fun initialTimes(durationUs: Long, targetSamples: Int = 40): List<Long> {
        if (durationUs <= 0L) return emptyList()
        // Sample times stay at least 1 ms before the end of the duration.
        val usableDurationUs = max(0L, durationUs - 1_000L)
        if (usableDurationUs == 0L) return listOf(0L)
        // Example: 300 s over 40 targets asks for a 7.5 s step, which is kept, while 60 s asks for
        // 1.5 s and is raised to 4 s; fewer than 2 targets count as 2.
        val requestedIntervalUs = ceil(durationUs.toDouble() / targetSamples.coerceAtLeast(2))
            .toLong()
        val intervalUs = requestedIntervalUs.coerceIn(
            MIN_INITIAL_INTERVAL_US,
            MAX_INITIAL_INTERVAL_US
        )
        return regularTimes(durationUs, intervalUs)
    }

    fun refinementTimes(
        observations: List<FrameObservation>,
        minGapUs: Long = REFINEMENT_GAP_US,
        changeThreshold: Float = 0.79f
    ): List<Long> {
        if (observations.size < 2) return emptyList()
        val sorted = observations.sortedBy { it.timeUs }
        val times = linkedSetOf<Long>()
        for (index in 0 until sorted.lastIndex) {
            val left = sorted[index]
            val right = sorted[index + 1]
            val gapUs = right.timeUs - left.timeUs
            if (gapUs <= minGapUs) continue
            // Unequal or empty page lists score 0, so under the default threshold such pairs
            // always get a midpoint; observations at 0 s and 6 s scoring 0.5 add 3 s.
            if (SignatureSimilarity.frame(left, right) < changeThreshold) {
                times += left.timeUs + gapUs / 2L
            }
        }
        return times.toList().sorted()
    }

    fun validationTimes(
        durationUs: Long,
        initialTimes: List<Long>,
        maxSamples: Int = 12
    ): List<Long> {
        if (initialTimes.size < 2 || maxSamples <= 0) return emptyList()
        val intervalMidpoints = initialTimes.zipWithNext().map { (left, right) ->
            left + (right - left) / 2L
        }
        if (intervalMidpoints.size <= maxSamples) return intervalMidpoints
        // Example: 24 midpoints and 12 samples give step 2, picking positions 0, 2, and so on up
        // to 22.
        val step = intervalMidpoints.size.toDouble() / maxSamples
        return (0 until maxSamples)
            .map { index ->
                val position = (index * step).toInt().coerceIn(0, intervalMidpoints.lastIndex)
                // Only this branch clamps to 1 ms before the end; the shorter path returns
                // midpoints unchanged.
                intervalMidpoints[position].coerceIn(0L, max(0L, durationUs - 1_000L))
            }
            .toCollection(linkedSetOf())
            .toList()
            .sorted()
    }

    fun playbackLikely(observations: List<FrameObservation>): Boolean {
        if (observations.isEmpty()) return false
        val ordered = observations.sortedBy { it.timeUs }
        val markerCount = ordered.count { it.playbackCursor }
        // Cursor flags win first: at least 2 and at least 8% of frames, so 10 frames need 2.
        if (markerCount >= max(2, ceil(ordered.size * 0.08).toInt())) return true
        if (ordered.size < 3) return false

        val gaps = ordered
            .zipWithNext { left, right -> (right.timeUs - left.timeUs).coerceAtLeast(1L) }
            .sorted()
        val medianGap = if (gaps.size % 2 == 1) {
            gaps[gaps.size / 2]
        } else {
            (gaps[gaps.size / 2 - 1] + gaps[gaps.size / 2]) / 2L
        }
        // Without enough cursor flags, a median spacing above 2.5 s never counts as playback.
        if (medianGap > 2_500_000L) return false

        var smallMoving = 0
        var largeChanging = 0
        for (index in 0 until ordered.lastIndex) {
            val similarity = SignatureSimilarity.frame(ordered[index], ordered[index + 1])
            when {
                // Similarity from 0.42 to 0.86 counts as small movement, below 0.42 as a large
                // change, and above 0.86 as neither.
                similarity in 0.42f..0.86f -> smallMoving++
                similarity < 0.42f -> largeChanging++
            }
        }
        // Example: 40 frames give 39 pairs and ceil(2.34) = 3 required; with 8 large changes,
        // smallMoving must also reach 4.
        val required = max(2, ceil(max(1, ordered.size - 1) * 0.06).toInt())
        return smallMoving >= required && smallMoving >= largeChanging / 2
    }

    fun regularTimes(durationUs: Long, intervalUs: Long): List<Long> {
        val usableDurationUs = max(0L, durationUs - 1_000L)
        if (usableDurationUs == 0L) return listOf(0L)
        val times = mutableListOf<Long>()
        var time = 0L
        while (time < usableDurationUs) {
            times += time
            // Steps below 1 µs are raised to 1 so the loop always advances.
            time += intervalUs.coerceAtLeast(1L)
        }
        // Add the last usable time when the final step leaves more than a third of an interval uncovered.
        if (times.isEmpty() || usableDurationUs - times.last() > intervalUs / 3L) {
            times += usableDurationUs
        }
        return times
    }
}
