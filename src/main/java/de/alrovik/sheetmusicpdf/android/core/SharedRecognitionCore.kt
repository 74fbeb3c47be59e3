package de.alrovik.sheetmusicpdf.android.core

/**
 * Recognition rules shared by SignatureSimilarity and BitmapScoreAnalyzer.
 */
internal object SharedRecognitionCore {
    /**
     * Dice overlap of the foreground bits, 2|A∩B| / (|A|+|B|), from 0 to 1. Two signatures without
     * ink are the same. A repeat of a page scores above 0.86, a small scroll or cursor move 0.42 to
     * 0.86, another page below 0.42.
     */
    fun binarySimilarity(a: BinarySignature, b: BinarySignature): Float {
        require(a.width == b.width && a.height == b.height) { "Signaturen haben unterschiedliche Größen." }
        var inkA = 0
        var inkB = 0
        var both = 0
        for (index in a.bits.indices) {
            val inA = a.bits[index] != 0.toByte()
            val inB = b.bits[index] != 0.toByte()
            if (inA) inkA += 1
            if (inB) inkB += 1
            if (inA && inB) both += 1
        }
        if (inkA + inkB == 0) return 1f
        return 2f * both / (inkA + inkB)
    }

    /**
     * Returns the index of the staff to keep alone, or -1 to keep the crop whole. Only a staff whose
     * line spacing is clearly wider than every other one is an overlay, so the two equal staves of a
     * piano system stay together.
     */
    fun selectSingleStaffIndex(centers: FloatArray, spacings: FloatArray): Int {
        if (spacings.size < 2 || centers.size != spacings.size) return -1
        val ordered = spacings.indices.sortedWith(SingleStaffIndexComparator(spacings))
        val widest = ordered[0]
        return if (spacings[widest] >= spacings[ordered[1]] * OVERLAY_SPACING_RATIO) widest else -1
    }

    // An overlay staff is drawn at least 35 % larger than the score's own staves.
    private const val OVERLAY_SPACING_RATIO = 1.35f
}
