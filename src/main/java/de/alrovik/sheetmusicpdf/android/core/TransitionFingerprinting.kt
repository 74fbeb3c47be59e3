/*
 * Reduces a page bitmap to a 24 by 24 grid of mean brightness and dark-pixel share, plus one bit
 * per horizontally adjacent cell pair, and scores how far two such fingerprints differ.
 * Fingerprints from fromBitmap are the inputs to score, which accepts exactly the names listed in
 * techniques.
 */
package de.alrovik.sheetmusicpdf.android.core

import android.graphics.Bitmap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** Baut Fingerprints aus Bitmaps und bewertet deren Abstand. */
internal object TransitionFingerprinting {
    const val GRID: Int = 24
    const val LUMA_GRID_L1: String = "luma_grid_l1"
    const val INK_GRID_L1: String = "ink_grid_l1"
    const val RANK_HAMMING: String = "rank_hamming"

    val techniques: List<String> = listOf(LUMA_GRID_L1, INK_GRID_L1, RANK_HAMMING)

    fun fromBitmap(bitmap: Bitmap): TransitionFingerprint {
        val width = bitmap.width.coerceAtLeast(1)
        val height = bitmap.height.coerceAtLeast(1)
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val luma = FloatArray(GRID * GRID)
        val ink = FloatArray(GRID * GRID)
        for (gridY in 0 until GRID) {
            // Integer division spreads rows evenly. The max keeps each cell at least one row tall
            // when the image has fewer than 24 rows: with height 10, cell 0 spans rows 0 until 1
            // although (1 * 10) / 24 is 0.
            val y0 = gridY * height / GRID
            val y1 = min(height, max(y0 + 1, (gridY + 1) * height / GRID))
            for (gridX in 0 until GRID) {
                val x0 = gridX * width / GRID
                val x1 = min(width, max(x0 + 1, (gridX + 1) * width / GRID))
                var lumaSum = 0L
                var inkCount = 0L
                var count = 0L
                for (y in y0 until y1) {
                    val row = y * width
                    for (x in x0 until x1) {
                        val color = pixels[row + x]
                        val red = color shr 16 and 0xff
                        val green = color shr 8 and 0xff
                        val blue = color and 0xff
                        val maxChannel = max(red, max(green, blue))
                        val minChannel = min(red, min(green, blue))
                        // The weights add up to 256, so the shift keeps the weighted brightness in
                        // 0..255.
                        val value = (red * 77 + green * 150 + blue * 29) shr 8
                        lumaSum += value.toLong()
                        val chroma = maxChannel - minChannel
                        // Dunkle Pixel zählen als Tinte, sofern sie nicht deutlich farbig sind.
                        if (value < 185 && !(chroma > 75 && maxChannel > 115)) inkCount++
                        count++
                    }
                }
                val cell = gridY * GRID + gridX
                val samples = count.coerceAtLeast(1).toFloat()
                // Both values are normalised to 0..1: brightness by 255, and ink as the share of
                // the cell's samples.
                luma[cell] = lumaSum / samples / 255f
                ink[cell] = inkCount / samples
            }
        }
        // Each of the 24 rows gives 23 neighbour comparisons, 552 bits in all, and a bit is true
        // when the right cell is brighter.
        val rank = BooleanArray(GRID * (GRID - 1))
        var offset = 0
        for (y in 0 until GRID) {
            val row = y * GRID
            for (x in 0 until GRID - 1) {
                rank[offset++] = luma[row + x] < luma[row + x + 1]
            }
        }
        return TransitionFingerprint(luma, ink, rank)
    }

    /**
     * Returns 0.0 for identical fingerprints. An unknown technique name throws
     * IllegalStateException via error.
     */
    fun score(
        left: TransitionFingerprint,
        right: TransitionFingerprint,
        technique: String,
    ): Double =
        when (technique) {
            LUMA_GRID_L1 -> meanAbsoluteDifference(left.luma, right.luma)
            INK_GRID_L1 -> meanAbsoluteDifference(left.ink, right.ink)
            RANK_HAMMING -> {
                val size = min(left.rank.size, right.rank.size)
                if (size == 0) {
                    0.0
                } else {
                    // Only the first size positions are compared, so the result is the fraction of
                    // differing bits, from 0 to 1.
                    left.rank.indices.count { it < size && left.rank[it] != right.rank[it] }
                        .toDouble() / size
                }
            }
            else -> error("Unbekannte Übergangstechnik: $technique")
        }

    /**
     * Averages over the common length only, and returns 0.0 when either array is empty.
     */
    private fun meanAbsoluteDifference(left: FloatArray, right: FloatArray): Double {
        val size = min(left.size, right.size)
        if (size == 0)
            return 0.0
        var sum = 0.0
        for (index in 0 until size) sum += abs(left[index] - right[index])
        return sum / size
    }
}
