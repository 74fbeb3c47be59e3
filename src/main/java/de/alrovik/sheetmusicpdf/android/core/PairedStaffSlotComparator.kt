/*
 * Orders slot indices by their entry in votes, highest count first.
 */
package de.alrovik.sheetmusicpdf.android.core

class PairedStaffSlotComparator(
    private val votes: IntArray
) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        return compareValuesBy(b, a) { votes[it] }
    }
}
