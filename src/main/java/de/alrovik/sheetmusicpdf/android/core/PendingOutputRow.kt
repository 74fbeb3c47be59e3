/*
 * Holds a bitmap together with its full and notation binary signatures.
 */
package de.alrovik.sheetmusicpdf.android.core

import android.graphics.Bitmap

internal data class PendingOutputRow(
    val bitmap: Bitmap,
    val full: BinarySignature,
    val notation: BinarySignature,
)
