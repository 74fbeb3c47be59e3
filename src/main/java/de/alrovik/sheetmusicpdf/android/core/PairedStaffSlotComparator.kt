package de.alrovik.sheetmusicpdf.android.core

/**
 * Orders Int indices by their votes count, highest first; each index must lie inside votes.
 */
class PairedStaffSlotComparator<T>(
    private val votes: IntArray
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValuesBy<Int>(b as Int, a as Int) { votes[it] }
    }
}
