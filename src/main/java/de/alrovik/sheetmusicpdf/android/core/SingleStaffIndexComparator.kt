package de.alrovik.sheetmusicpdf.android.core

/**
 * Orders Int indices by their spacings value, widest first; each index must lie inside spacings.
 */
class SingleStaffIndexComparator<T>(
    private val spacings: FloatArray
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValuesBy<Int>(b as Int, a as Int) { spacings[it] }
    }
}
