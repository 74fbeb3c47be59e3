package de.alrovik.sheetmusicpdf.android.core

/**
 * Uses the given comparator first; on a tie, orders by the Float, largest first.
 */
class ProfileConsensusThenComparator<T>(
    private val thenByDescending: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = thenByDescending.compare(a, b)
        if (primary != 0) return primary
        return compareValuesBy<Map.Entry<ScanParameterProfile, Pair<Set<Int>, Float>>>(b as Map.Entry<ScanParameterProfile, Pair<Set<Int>, Float>>, a as Map.Entry<ScanParameterProfile, Pair<Set<Int>, Float>>) { it.value.second }
    }
}
