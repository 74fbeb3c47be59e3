/*
 * Links a page observation to the pixel rectangle where it was found.
 */
package de.alrovik.sheetmusicpdf.android.core

data class AnalyzedPage(
    val rect: PixelRect,
    val observation: PageObservation
)
