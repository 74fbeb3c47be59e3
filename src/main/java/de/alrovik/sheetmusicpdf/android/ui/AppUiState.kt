/*
 * Holds all UI state as one immutable value, whose defaults describe a fresh start on Home with
 * nothing loaded, resolving, open or failed.
 */
package de.alrovik.sheetmusicpdf.android.ui

import de.alrovik.sheetmusicpdf.android.core.AnalysisProgress
import de.alrovik.sheetmusicpdf.android.core.VideoDescriptor
import de.alrovik.sheetmusicpdf.android.core.VideoSource

/**
 * Every field is val, so changing state means building a new instance, for example with copy().
 */
data class AppUiState(
    val screen: AppScreen = AppScreen.Home,
    val source: VideoSource? = null,
    val descriptor: VideoDescriptor? = null,
    val isResolving: Boolean = false,
    val isLinkSheetOpen: Boolean = false,
    val linkDraft: String = "",
    val error: String? = null,
    val analysis: AnalysisProgress? = null,
    val history: List<StoredAnalysisResult> = emptyList(),
    val result: StoredAnalysisResult? = null,
    val selectedDocumentId: String? = null,
)
