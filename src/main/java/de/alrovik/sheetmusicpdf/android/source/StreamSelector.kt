/*
 * Picks one stream candidate by dropping unusable entries, preferring video-only streams, capping
 * height at a preferred limit and then taking the largest.
 */
package de.alrovik.sheetmusicpdf.android.source

object StreamSelector {
    fun select(
        candidates: List<StreamCandidate>,
        preferredMaxHeight: Int = 2_160,
    ): StreamCandidate? {
        if (candidates.isEmpty()) return null

        val viable = candidates.filter { it.content.isNotBlank() && it.width > 0 && it.height > 0 }
        if (viable.isEmpty()) return null

        val videoOnly = viable.filter { it.videoOnly }
        val primaryPool = videoOnly.ifEmpty { viable }
        // If every candidate exceeds the cap, the uncapped pool is used instead. For example, with
        // only 4320-high streams and the 2160 default, the 4320 stream is still returned.
        val targetPool = primaryPool.filter { it.height <= preferredMaxHeight }.ifEmpty { primaryPool }
        // When height and width tie, the higher fps wins, but any fps above 60 counts as 60.
        return targetPool.maxWithOrNull(
            compareBy<StreamCandidate> { it.height }
                .thenBy { it.width }
                .thenBy { it.fps.coerceAtMost(60) },
        )
    }
}
