/*
 * Holds a staff's center, line spacing, and first and last line Y.
 */
package de.alrovik.sheetmusicpdf.android.core

internal data class StaffCandidate(
    val centerY: Float,
    val spacing: Float,
    val firstLineY: Float,
    val lastLineY: Float,
)
