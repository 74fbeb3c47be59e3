/*
 * Holds a width-by-height grid of cells, one byte per cell, and checks its size when it is built.
 */
package de.alrovik.sheetmusicpdf.android.core

data class BinarySignature(
    val width: Int,
    val height: Int,
    val bits: ByteArray,
) {
    init {
        require(width > 0 && height > 0)
        require(bits.size == width * height)
    }
}
