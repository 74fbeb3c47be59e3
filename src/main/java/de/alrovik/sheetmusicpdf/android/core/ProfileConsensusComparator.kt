package de.alrovik.sheetmusicpdf.android.core

/**
 * Orders profile entries by the size of their Int set, largest first.
 */
class ProfileConsensusComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValuesBy<Map.Entry<ScanParameterProfile, Pair<Set<Int>, Float>>>(b as Map.Entry<ScanParameterProfile, Pair<Set<Int>, Float>>, a as Map.Entry<ScanParameterProfile, Pair<Set<Int>, Float>>) { it.value.first.size }
    }
}
