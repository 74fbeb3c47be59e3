/*
 * Events an analysis flow emits: progress updates and a final successful result.
 */
package de.alrovik.sheetmusicpdf.android.core

sealed interface AnalysisEvent {
    data class Progress(val value: AnalysisProgress) : AnalysisEvent
    data class Completed(val result: AnalysisResult.Success) : AnalysisEvent
}
