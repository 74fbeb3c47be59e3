/*
 * One stream option, reduced to the fields that StreamSelector compares.
 */
package de.alrovik.sheetmusicpdf.android.source

data class StreamCandidate(
    val content: String,
    val width: Int,
    val height: Int,
    val fps: Int,
    val videoOnly: Boolean,
)
