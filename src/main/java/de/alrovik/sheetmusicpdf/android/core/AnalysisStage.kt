/*
 * Phases an analysis reports progress through, as data objects, so each compares equal to itself
 * and prints by its name.
 */
package de.alrovik.sheetmusicpdf.android.core

sealed interface AnalysisStage {
    data object Checking : AnalysisStage
    data object ReadingVideo : AnalysisStage
    data object FindingScore : AnalysisStage
    data object Reconstructing : AnalysisStage
    data object CreatingPdf : AnalysisStage
    data object Preparing : AnalysisStage
}
