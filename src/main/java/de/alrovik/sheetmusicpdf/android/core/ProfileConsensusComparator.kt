/*
 * Ranks profile entries by how many Ints their value's set holds, largest first; ties compare
 * equal.
 */
package de.alrovik.sheetmusicpdf.android.core

class ProfileConsensusComparator : Comparator<Map.Entry<ScanParameterProfile, Pair<Set<Int>, Float>>> {
    override fun compare(a: Map.Entry<ScanParameterProfile, Pair<Set<Int>, Float>>, b: Map.Entry<ScanParameterProfile, Pair<Set<Int>, Float>>): Int {
        return compareValuesBy(b, a) { it.value.first.size }
    }
}
