/*
 * Pins the shared core's similarity measures and its choice of an overlay staff using small
 * hand-made inputs. The signature helper builds a 4×2 binary signature with ink at the listed byte
 * positions, so every overlap can be counted by hand.
 */
package de.alrovik.sheetmusicpdf.android.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SharedRecognitionCoreTest {
    private fun signature(vararg ink: Int) = BinarySignature(4, 2, ByteArray(8) { if (it in ink) 1 else 0 })

    @Test
    fun binarySimilarityIsTheOverlapOfInk() {
        // Two inkless signatures count as identical, while ink against no ink scores 0.
        assertEquals(1f, SignatureSimilarity.binary(signature(), signature()))
        assertEquals(1f, SignatureSimilarity.binary(signature(0, 5), signature(0, 5)))
        assertEquals(0f, SignatureSimilarity.binary(signature(0, 1), signature(2, 3)))
        assertEquals(0f, SignatureSimilarity.binary(signature(0), signature()))
        // 2·1 / (2 + 2)
        assertEquals(0.5f, SignatureSimilarity.binary(signature(0, 1), signature(1, 2)))
        // A 2×4 signature has the same eight bytes but a different shape, and it is still
        // rejected.
        assertThrows(IllegalArgumentException::class.java) {
            SignatureSimilarity.binary(signature(0), BinarySignature(2, 4, ByteArray(8)))
        }
    }

    @Test
    fun frameSimilarityIsTheMeanOverMatchingPages() {
        fun frame(vararg pages: BinarySignature) = FrameObservation(0L, pages.map { PageObservation(it, 1f) }, false)
        // Pages are paired by position: 1 for the first pair and 2·1/(2+2)=0.5 for the second
        // average to 0.75. A different page count gives 0, and so do two frames without pages.
        assertEquals(0.75f, SignatureSimilarity.frame(frame(signature(0), signature(0, 1)), frame(signature(0), signature(1, 2))))
        assertEquals(0f, SignatureSimilarity.frame(frame(signature(0)), frame(signature(0), signature(0))))
        assertEquals(0f, SignatureSimilarity.frame(frame(), frame()))
    }

    @Test
    fun onlyAClearlyWiderStaffIsPickedAsTheOverlay() {
        // A piano system's two equal staves stay whole, and so does a lone staff.
        assertEquals(-1, SharedRecognitionCore.selectSingleStaffIndex(floatArrayOf(50f, 120f), floatArrayOf(10f, 10.5f)))
        assertEquals(-1, SharedRecognitionCore.selectSingleStaffIndex(floatArrayOf(50f), floatArrayOf(20f)))
        // Only the middle entry of the second array, 16 against 10 and 10, stands clearly above
        // the others; with a neighbour of 15 no index is chosen.
        assertEquals(1, SharedRecognitionCore.selectSingleStaffIndex(floatArrayOf(50f, 150f, 250f), floatArrayOf(10f, 16f, 10f)))
        assertEquals(-1, SharedRecognitionCore.selectSingleStaffIndex(floatArrayOf(50f, 150f, 250f), floatArrayOf(10f, 16f, 15f)))
    }
}
