/*
 * Orders staff indices by their value in spacings, largest spacing first.
 */
package de.alrovik.sheetmusicpdf.android.core

class SingleStaffIndexComparator(
    private val spacings: FloatArray
) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        return compareValuesBy(b, a) { spacings[it] }
    }
}
