/*
 * Scores signature likeness: frame averages per-page binary scores, pairing pages by index, and
 * returns 0 for empty or unequal page lists.
 */
package de.alrovik.sheetmusicpdf.android.core

object SignatureSimilarity {
    fun binary(a: BinarySignature, b: BinarySignature): Float = SharedRecognitionCore.binarySimilarity(a, b)

    fun frame(a: FrameObservation, b: FrameObservation): Float {
        if (a.pages.isEmpty() || b.pages.isEmpty() || a.pages.size != b.pages.size) return 0f
        return a.pages.indices.fold(0f) { sum, index -> sum + binary(a.pages[index].signature, b.pages[index].signature) } / a.pages.size
    }
}
