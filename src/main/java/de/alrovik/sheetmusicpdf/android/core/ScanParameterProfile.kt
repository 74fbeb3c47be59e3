package de.alrovik.sheetmusicpdf.android.core

/**
 * The parameters one scan pass hands to SparseScanPlanner; the defaults are the planner's own.
 */
data class ScanParameterProfile(
    val targetSamples: Int = 40,
    val refinementGapUs: Long = 2_800_000L,
    val changeThreshold: Float = 0.79f,
)
