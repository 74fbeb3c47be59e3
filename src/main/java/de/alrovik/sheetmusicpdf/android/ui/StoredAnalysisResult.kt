/*
 * Holds one history entry; its page count comes from the first document, or zero without
 * documents.
 */
package de.alrovik.sheetmusicpdf.android.ui

data class StoredAnalysisResult(
    val id: String,
    val title: String,
    val completedAtEpochMs: Long,
    val systemCount: Int,
    val documents: List<StoredResultDocument>,
) {
    val pageCount: Int
        get() = documents.firstOrNull()?.pageCount ?: 0
}
