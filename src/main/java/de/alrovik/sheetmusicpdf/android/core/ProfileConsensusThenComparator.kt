/*
 * Applies the supplied thenByDescending comparator first and, only when it returns zero, breaks
 * the tie by the Float in each entry's value, higher Floats sorting first.
 */
package de.alrovik.sheetmusicpdf.android.core

class ProfileConsensusThenComparator(
    private val thenByDescending: Comparator<Map.Entry<ScanParameterProfile, Pair<Set<Int>, Float>>>
) : Comparator<Map.Entry<ScanParameterProfile, Pair<Set<Int>, Float>>> {
    override fun compare(a: Map.Entry<ScanParameterProfile, Pair<Set<Int>, Float>>, b: Map.Entry<ScanParameterProfile, Pair<Set<Int>, Float>>): Int {
        val primary = thenByDescending.compare(a, b)
        if (primary != 0) return primary
        return compareValuesBy(b, a) { it.value.second }
    }
}
