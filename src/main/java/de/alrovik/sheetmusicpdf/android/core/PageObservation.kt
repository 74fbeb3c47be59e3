/*
 * Pairs one page's binary signature with a quality score.
 */
package de.alrovik.sheetmusicpdf.android.core

data class PageObservation(
    val signature: BinarySignature,
    val quality: Float,
)
