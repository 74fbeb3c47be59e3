/*
 * Decodes the first video track of a video forward from its start and hands in-memory bitmaps to a
 * callback, one for each of a set of target timestamps. The constructor opens the extractor, finds
 * the first track whose MIME type starts with "video/", reads its rotation, duration and size, and
 * selects it. scan then feeds extractor samples into a freshly created MediaCodec and drains its
 * output. The first decoded picture at or after each pending target goes through useToBitmap,
 * which downsamples the YUV_420_888 image with yuvToArgb and rotates it. The bitmap is then passed
 * to onFrame for every target it covers. close releases the extractor after the last scan.
 */
package de.alrovik.sheetmusicpdf.android.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import java.io.Closeable
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Holds one extractor for its whole life and creates a fresh decoder for each scan, so scan can
 * run more than once. close releases only the extractor; a failed construction releases it itself.
 */
internal class SequentialFrameDecoder(
    private val context: Context,
    prepared: PreparedVideo,
) : Closeable {
    /**
     * Shared by every scan; each scan rewinds it to the start rather than reopening the source.
     */
    private val extractor = MediaExtractor()

    /**
     * Property initializers and init blocks run in declaration order, so the data source is set
     * before the track lookup below reads trackCount.
     */
    init {
        try {
            when (prepared) {
                is PreparedVideo.LocalUri -> extractor.setDataSource(context, prepared.uri, emptyMap())
                is PreparedVideo.LocalFile -> extractor.setDataSource(prepared.file.absolutePath)
            }
        } catch (throwable: Throwable) {
            // A throwing constructor leaves no instance on which close could be called, so the
            // extractor is released here.
            extractor.release()
            throw throwable
        }
    }

    /**
     * If no track matches, the extractor is released before the exception leaves the constructor.
     */
    private val videoTrack =
        (0 until extractor.trackCount).firstOrNull { index ->
            extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
        } ?: throw IllegalArgumentException("Keine Videospur gefunden.").also { extractor.release() }

    private val trackFormat = extractor.getTrackFormat(videoTrack)
    private val mime = trackFormat.getString(MediaFormat.KEY_MIME)
        ?: throw IllegalStateException("Videocodec konnte nicht bestimmt werden.")
    /**
     * Container rotation, or 0 when absent; applied to every bitmap in useToBitmap.
     */
    private val rotationDegrees =
        if (trackFormat.containsKey(MediaFormat.KEY_ROTATION)) {
            trackFormat.getInteger(MediaFormat.KEY_ROTATION)
        } else {
            0
        }

    /**
     * After selection, readSampleData returns samples only from this track.
     */
    init {
        extractor.selectTrack(videoTrack)
    }

    /**
     * Missing duration yields 0, and negative values are clamped to 0.
     */
    val durationUs =
        if (trackFormat.containsKey(MediaFormat.KEY_DURATION)) {
            trackFormat.getLong(MediaFormat.KEY_DURATION).coerceAtLeast(0L)
        } else {
            0L
        }

    /**
     * Reported as 0 when the format has no width or height key.
     */
    val sourceWidth = if (trackFormat.containsKey(MediaFormat.KEY_WIDTH)) trackFormat.getInteger(MediaFormat.KEY_WIDTH) else 0
    val sourceHeight = if (trackFormat.containsKey(MediaFormat.KEY_HEIGHT)) trackFormat.getInteger(MediaFormat.KEY_HEIGHT) else 0

    /**
     * Decodiert ausschließlich vorwärts ab dem Videoanfang und liefert die Frames im Arbeitsspeicher.
     * Es werden keine Dateien geschrieben.
     */
    suspend fun scan(
        targetTimesUs: List<Long>,
        maxDimension: Int = 720,
        onFrame: suspend (Long, Bitmap) -> Unit,
    ): ScanStats {
        // Clamping, deduplicating and sorting allow a single forward pass with nextTargetIndex;
        // for example [5_000_000, -1, 5_000_000] becomes [0, 5_000_000].
        val targets = targetTimesUs.map { it.coerceAtLeast(0L) }.distinct().sorted()
        if (targets.isEmpty()) return ScanStats(0, 0, 0)

        extractor.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
        // Each scan gets its own codec, which the finally block below releases.
        val codec = MediaCodec.createDecoderByType(mime)

        try {
            val capabilities = codec.codecInfo.getCapabilitiesForType(mime)
            // A codec without flexible YUV420 output fails here, before configure is called.
            if (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible !in capabilities.colorFormats.toList()) {
                throw SequentialDecoderUnavailable("Videodecoder unterstützt keinen flexiblen YUV420-Bildpuffer.")
            }
            // This changes the shared trackFormat, but it writes the same value on every scan.
            trackFormat.setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
            )
            // Without an output surface, decoded frames stay in buffers that getOutputImage can
            // read.
            codec.configure(trackFormat, null, null, 0)
            codec.start()

            val bufferInfo = MediaCodec.BufferInfo()
            // Stall watchdog timestamp, reset whenever input is queued or any output or format
            // change arrives.
            var lastProgressElapsedNs = System.nanoTime()
            var inputDone = false
            var outputDone = false
            var nextTargetIndex = 0
            var decodedCount = 0
            var convertedCount = 0
            var deliveredCount = 0

            // The loop also ends once every target has been delivered, so frames after the last
            // target are never decoded.
            while (!outputDone && nextTargetIndex < targets.size) {
                if (!inputDone) {
                    // A negative index means no input buffer was free within 10 ms; input is
                    // retried on the next iteration.
                    val inputIndex = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (inputIndex >= 0) {
                        lastProgressElapsedNs = System.nanoTime()
                        val inputBuffer = codec.getInputBuffer(inputIndex)
                            ?: throw IllegalStateException("Decoder-Eingabepuffer fehlt.")
                        inputBuffer.clear()
                        val sampleSize = extractor.readSampleData(inputBuffer, 0)
                        // A negative size means the track is exhausted; the empty end-of-stream
                        // buffer is queued once and inputDone stops further reads.
                        if (sampleSize < 0) {
                            codec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(inputIndex, 0, sampleSize, extractor.sampleTime.coerceAtLeast(0L), 0)
                            extractor.advance()
                        }
                    }
                }

                // Other negative codes, such as INFO_TRY_AGAIN_LATER, match no branch and simply
                // loop again.
                val outputIndex = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)
                when {
                    outputIndex >= 0 -> {
                        lastProgressElapsedNs = System.nanoTime()
                        val endOfStream = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        val isCodecConfig = bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                        // The empty end-of-stream buffer carries no picture either.
                        if (!isCodecConfig && bufferInfo.size > 0) {
                            decodedCount++
                            val pts = bufferInfo.presentationTimeUs.coerceAtLeast(0L)
                            // Frames before the pending target are released without conversion.
                            if (pts >= targets[nextTargetIndex]) {
                                val outputImage = codec.getOutputImage(outputIndex)
                                // The buffer is handed back before throwing, so the codec does not
                                // hold it while the finally block stops it.
                                if (outputImage == null) {
                                    codec.releaseOutputBuffer(outputIndex, false)
                                    throw SequentialDecoderUnavailable("Videodecoder stellt keine YUV-Bildpuffer bereit.")
                                }
                                val bitmap = useToBitmap(outputImage, maxDimension, rotationDegrees)
                                convertedCount++
                                try {
                                    // One bitmap can satisfy several targets: with targets [1.00
                                    // s, 1.02 s, 2.00 s] and a frame at pts 1.04 s, the first two
                                    // are delivered and nextTargetIndex stops at 2. The callback
                                    // receives the frame's pts, not the target.
                                    for (targetIndex in nextTargetIndex until targets.size) {
                                        val target = targets[targetIndex]
                                        if (pts < target) {
                                            nextTargetIndex = targetIndex
                                            break
                                        }
                                        onFrame(pts, bitmap)
                                        deliveredCount++
                                        nextTargetIndex = targetIndex + 1
                                    }
                                } finally {
                                    // Recycled as soon as the callbacks return, so onFrame must
                                    // copy anything it needs afterwards.
                                    bitmap.recycle()
                                }
                            }
                        }
                        // Every dequeued buffer is returned here, including config buffers and the
                        // empty end-of-stream buffer.
                        codec.releaseOutputBuffer(outputIndex, false)
                        if (endOfStream) outputDone = true
                    }
                    // A format change is only logged; the conversion reads plane layout from each
                    // Image instead.
                    outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        lastProgressElapsedNs = System.nanoTime()
                        val outputFormat = codec.outputFormat
                        val colorFormat = if (outputFormat.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
                            outputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT)
                        } else {
                            -1
                        }
                        Log.d(TAG, "codec.output_format=$outputFormat color=$colorFormat")
                    }
                }

                // Fails when nothing has moved for 15 s; the message gives the pending target in
                // seconds and the delivered count.
                if (System.nanoTime() - lastProgressElapsedNs > CODEC_STALL_TIMEOUT_NS) {
                    val currentTarget = targets.getOrNull(nextTargetIndex)
                    val targetText = currentTarget?.let { String.format(Locale.US, "%.1f s", it / 1_000_000.0) } ?: "?"
                    throw SequentialDecoderUnavailable(
                        "Videodecoder reagiert seit 15 s nicht mehr (Ziel $targetText, geliefert $deliveredCount/${targets.size}).",
                    )
                }
            }
            // decoded counts non-empty picture buffers, converted counts bitmaps built, and
            // delivered counts onFrame calls.
            return ScanStats(decodedCount, convertedCount, deliveredCount)
        } catch (throwable: Throwable) {
            // Every failure reaches callers as SequentialDecoderUnavailable, and ones already of
            // that type pass through unchanged, as does the caller's cancellation.
            if (throwable is SequentialDecoderUnavailable || throwable is CancellationException) throw throwable
            throw SequentialDecoderUnavailable(
                "Sequenzieller Hardwaredecoder nicht verfügbar: ${throwable.message ?: throwable.javaClass.simpleName}",
                throwable,
            )
        } finally {
            // stop is wrapped because it can throw when start was never reached, for example after
            // the capability check; release still runs.
            runCatching { codec.stop() }
            codec.release()
        }
    }

    /**
     * Only the extractor is released here, because codecs live only within a scan.
     */
    override fun close() {
        extractor.release()
    }

    /**
     * The image is always closed in the finally block, so callers must not use it after this
     * returns.
     */
    private fun useToBitmap(image: Image, maxDimension: Int, rotation: Int): Bitmap {
        try {
            if (image.format != ImageFormat.YUV_420_888 || image.planes.size < 3) {
                throw SequentialDecoderUnavailable("Nicht unterstütztes Decoder-Bildformat: ${image.format}")
            }

            val crop = image.cropRect
            // Coercion to at least 1 avoids dividing by zero in the scale computation.
            val sourceWidth = crop.width().coerceAtLeast(1)
            val sourceHeight = crop.height().coerceAtLeast(1)
            // The scale never exceeds 1, so images are never enlarged; a 1920x1080 crop with
            // maxDimension 720 gives 0.375 and a 720x405 output.
            val scale = min(1f, maxDimension.toFloat() / max(sourceWidth, sourceHeight).toFloat())
            // Each side is at least 2 pixels.
            val outputWidth = max(2, (sourceWidth * scale).roundToInt())
            val outputHeight = max(2, (sourceHeight * scale).roundToInt())
            val pixels = IntArray(outputWidth * outputHeight)

            val yPlane = image.planes[0]
            val uPlane = image.planes[1]
            val vPlane = image.planes[2]
            val yBuffer = yPlane.buffer
            val uBuffer = uPlane.buffer
            val vBuffer = vPlane.buffer

            for (y in 0 until outputHeight) {
                // Nearest-neighbour row pick; the Long product avoids Int overflow, and the
                // coercion keeps the row inside the crop. For example, output row 404 of 405 over
                // 1080 source rows maps to 404*1080/405 = 1077.
                val sourceY = crop.top + ((y.toLong() * sourceHeight / outputHeight).toInt().coerceAtMost(sourceHeight - 1))
                // In 4:2:0 layout, chroma has half the resolution in both directions.
                val chromaY = sourceY / 2
                for (x in 0 until outputWidth) {
                    val sourceX = crop.left + ((x.toLong() * sourceWidth / outputWidth).toInt().coerceAtMost(sourceWidth - 1))
                    val chromaX = sourceX / 2
                    // Byte offsets come from each plane's own strides, and get(index) reads
                    // absolutely without moving the buffer position.
                    val yIndex = sourceY * yPlane.rowStride + sourceX * yPlane.pixelStride
                    val uIndex = chromaY * uPlane.rowStride + chromaX * uPlane.pixelStride
                    val vIndex = chromaY * vPlane.rowStride + chromaX * vPlane.pixelStride
                    pixels[y * outputWidth + x] = yuvToArgb(
                        y = yBuffer.get(yIndex).toInt() and 0xFF,
                        u = uBuffer.get(uIndex).toInt() and 0xFF,
                        v = vBuffer.get(vIndex).toInt() and 0xFF,
                    )
                }
            }

            val cropped = Bitmap.createBitmap(pixels, outputWidth, outputHeight, Bitmap.Config.ARGB_8888)
            // Negative rotations are folded into 0..359, so -90 becomes 270.
            val normalizedRotation = ((rotation % 360) + 360) % 360
            if (normalizedRotation == 0) return cropped
            val matrix = Matrix().apply { postRotate(normalizedRotation.toFloat()) }
            // createBitmap may return its input, so the intermediate is recycled only when a new
            // bitmap was made.
            return Bitmap.createBitmap(cropped, 0, 0, cropped.width, cropped.height, matrix, true)
                .also { if (it !== cropped) cropped.recycle() }
        } finally {
            image.close()
        }
    }

    /**
     * Fixed-point BT.601 limited-range conversion with coefficients scaled by 256; the +128 rounds
     * before shr 8. For example, y=235 with u=v=128 gives (298*219+128) shr 8 = 255 for white, and
     * y=16 gives black.
     */
    private fun yuvToArgb(y: Int, u: Int, v: Int): Int {
        val yValue = (y - 16).coerceAtLeast(0)
        val uValue = u - 128
        val vValue = v - 128

        val r = ((298 * yValue + 409 * vValue + 128) shr 8).coerceIn(0, 255)
        val g = ((298 * yValue - 100 * uValue - 208 * vValue + 128) shr 8).coerceIn(0, 255)
        val b = ((298 * yValue + 516 * uValue + 128) shr 8).coerceIn(0, 255)
        return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }

    /**
     * Counters returned by scan; an empty target list yields all zeros without touching the codec.
     */
    data class ScanStats(
        val decodedFrames: Int,
        val convertedFrames: Int,
        val deliveredFrames: Int,
    )

    private companion object {
        const val TAG = "SheetMusicPDF"
        /**
         * Wait in microseconds for each dequeue call.
         */
        const val TIMEOUT_US = 10_000L
        /**
         * Fifteen seconds in nanoseconds, compared against System.nanoTime differences.
         */
        const val CODEC_STALL_TIMEOUT_NS = 15_000_000_000L
    }
}
