/*
 * Carries a stream's content string with its frame size, frame rate and a video-only flag.
 */
package de.alrovik.sheetmusicpdf.android.core

data class ResolvedStream(
    val content: String,
    val width: Int,
    val height: Int,
    val fps: Int,
    val videoOnly: Boolean,
)
