/*
 * Pairs a timestamp with observed pages and a playback-cursor flag.
 */
package de.alrovik.sheetmusicpdf.android.core

data class FrameObservation(
    val timeUs: Long,
    val pages: List<PageObservation>,
    val playbackCursor: Boolean,
)
