package de.alrovik.sheetmusicpdf.android.core

/**
 * Sorts Map.Entry<Int, Int> by value, largest first.
 */
class DominantSystemSizeComparator : Comparator<Map.Entry<Int, Int>> {
    override fun compare(a: Map.Entry<Int, Int>, b: Map.Entry<Int, Int>): Int {
        return compareValuesBy(b, a) { it.value }
    }
}
