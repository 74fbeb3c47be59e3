package de.alrovik.sheetmusicpdf.android.core

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits preparing progress for [done] of [total], mapped onto 2 → 12 %.
 * An unknown total reports the midpoint.
 */
internal suspend fun FlowCollector<AnalysisEvent>.emitPreparingProgress(
    done: Long,
    total: Long,
) {
    // Example: 3 of 4 gives ratio 0.75 and progress 0.095. A done count above total clamps to 1,
    // giving 0.12.
    val ratio = if (total > 0L) (done.toDouble() / total.toDouble()).toFloat().coerceIn(0f, 1f) else 0.5f
    emit(
        AnalysisEvent.Progress(
            AnalysisProgress(
                stage = AnalysisStage.Preparing,
                fraction = 0.02f + (0.1f * ratio),
            )
        )
    )
}
