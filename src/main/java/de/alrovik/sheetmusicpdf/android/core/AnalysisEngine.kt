/*
 * Contract for turning a video into a stream of analysis events.
 */
package de.alrovik.sheetmusicpdf.android.core

import kotlinx.coroutines.flow.Flow

interface AnalysisEngine {
    fun analyze(video: VideoDescriptor): Flow<AnalysisEvent>
}
