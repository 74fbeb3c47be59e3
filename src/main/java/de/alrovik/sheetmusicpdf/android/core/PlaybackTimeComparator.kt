package de.alrovik.sheetmusicpdf.android.core

/**
 * Orders FrameObservation elements by timeUs, earliest first.
 */
class PlaybackTimeComparator : Comparator<FrameObservation> {
    override fun compare(a: FrameObservation, b: FrameObservation): Int {
        return compareValuesBy(a, b) { it.timeUs }
    }
}
