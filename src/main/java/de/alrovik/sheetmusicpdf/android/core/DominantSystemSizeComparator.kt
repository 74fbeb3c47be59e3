package de.alrovik.sheetmusicpdf.android.core

/**
 * Sorts Map.Entry<Int, Int> by value, largest first; other element types throw on cast.
 */
class DominantSystemSizeComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValuesBy<Map.Entry<Int, Int>>(b as Map.Entry<Int, Int>, a as Map.Entry<Int, Int>) { it.value }
    }
}
