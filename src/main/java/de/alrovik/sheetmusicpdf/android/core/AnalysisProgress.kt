/*
 * Pairs the current analysis stage with a progress fraction for that report.
 */
package de.alrovik.sheetmusicpdf.android.core

data class AnalysisProgress(
    val stage: AnalysisStage,
    val fraction: Float
)
