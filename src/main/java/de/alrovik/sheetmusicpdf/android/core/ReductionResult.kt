/*
 * Bundles the reduced states with the raw state count and how many states each removal step
 * dropped.
 */
package de.alrovik.sheetmusicpdf.android.core

data class ReductionResult(
    val states: List<ReducedState>,
    val playbackLike: Boolean,
    val rawStateCount: Int,
    val transientStatesRemoved: Int,
    val terminalStatesRemoved: Int,
    val adjacentDuplicatesRemoved: Int = 0,
)
