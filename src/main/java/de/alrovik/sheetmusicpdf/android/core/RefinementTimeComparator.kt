package de.alrovik.sheetmusicpdf.android.core

/**
 * Orders FrameObservation elements by timeUs, earliest first; any other element type throws on
 * cast.
 */
class RefinementTimeComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValuesBy(a as FrameObservation, b as FrameObservation) { it.timeUs }
    }
}
