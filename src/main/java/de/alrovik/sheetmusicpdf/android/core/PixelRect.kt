/*
 * An integer rectangle given by its edges; inverted edges yield zero width, height and area rather
 * than negative values.
 */
package de.alrovik.sheetmusicpdf.android.core

data class PixelRect(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    val width: Int get() = (right - left).coerceAtLeast(0)
    val height: Int get() = (bottom - top).coerceAtLeast(0)
    val area: Int get() = width * height

    /**
     * Clamps each edge into 0..max on its own, so a rectangle lying fully outside collapses to
     * zero size; edges are never reordered.
     */
    fun clamp(maxWidth: Int, maxHeight: Int): PixelRect =
        PixelRect(
            left = left.coerceIn(0, maxWidth),
            top = top.coerceIn(0, maxHeight),
            right = right.coerceIn(0, maxWidth),
            bottom = bottom.coerceIn(0, maxHeight),
        )
}
