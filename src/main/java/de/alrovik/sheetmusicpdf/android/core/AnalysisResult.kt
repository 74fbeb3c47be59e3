/*
 * Outcome of an analysis: a generated PDF with title, storage name and page and system counts, or
 * an unavailable outcome with a reason text.
 */
package de.alrovik.sheetmusicpdf.android.core

import android.net.Uri

sealed interface AnalysisResult {
    data class Success(
        val title: String,
        val pdfUri: Uri,
        val pdfStorageName: String,
        val pageCount: Int,
        val systemCount: Int
    ) : AnalysisResult

    data class Unavailable(val reason: String) : AnalysisResult
}
