/*
 * Opens a prepared video, either a content URI or a local file, and reads its duration, dimensions
 * and single frames through one MediaMetadataRetriever. The retriever is opened in the constructor
 * and released by close, so every property and frame call belongs before close. Duration and size
 * are read on first access and then cached. Scaled decoding derives its target size from the
 * cached dimensions and falls back to full-size frames on older platform levels.
 */
package de.alrovik.sheetmusicpdf.android.core

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import java.io.Closeable
import kotlin.math.max
import kotlin.math.roundToInt

/** Reads metadata and frames of a prepared video through [MediaMetadataRetriever]. */
class MetadataFrameDecoder(
    context: Context,
    prepared: PreparedVideo,
) : Closeable {
    /**
     * Holds the opened data source until close releases it; a source that fails to open releases
     * it at once.
     */
    private val retriever = MediaMetadataRetriever()

    init {
        try {
            when (prepared) {
                is PreparedVideo.LocalUri -> retriever.setDataSource(context, prepared.uri)
                is PreparedVideo.LocalFile -> retriever.setDataSource(prepared.file.absolutePath)
            }
        } catch (throwable: Throwable) {
            // Releasing here is needed because a throwing constructor leaves no object whose close
            // could later be called.
            retriever.release()
            throw throwable
        }
    }

    /**
     * Metadata gives milliseconds, and times 1000 gives microseconds; a missing or unparsable
     * value becomes 0.
     */
    val durationUs: Long by lazy {
        (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLongOrNull()
            ?.times(1_000L) ?: 0L).coerceAtLeast(0L)
    }

    /**
     * Zero when the metadata is missing; frameAtScaled then treats it as 1.
     */
    val sourceWidth: Int by lazy {
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            ?.toIntOrNull() ?: 0
    }

    val sourceHeight: Int by lazy {
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            ?.toIntOrNull() ?: 0
    }

    /**
     * Precise picks the closest frame, otherwise the closest sync frame, which may lie away from
     * the requested time; negative times become 0.
     */
    fun frameAt(timeUs: Long, precise: Boolean = false): Bitmap? =
        retriever.getFrameAtTime(
            timeUs.coerceAtLeast(0L),
            if (precise) MediaMetadataRetriever.OPTION_CLOSEST else MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
        )

    /** Decodes a frame whose longer side is at most [maxDimension], keeping the aspect ratio. */
    fun frameAtScaled(
        timeUs: Long,
        maxDimension: Int = 640,
        precise: Boolean = false,
    ): Bitmap? {
        // getScaledFrameAtTime exists only from API 27, so older devices and non-positive limits
        // get the full-size frame.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1 || maxDimension <= 0) {
            return frameAt(timeUs, precise)
        }
        // An unknown size becomes 1 to avoid dividing by zero; with both unknown, the scale caps
        // at 1 and a 1x1 frame is requested.
        val sourceW = sourceWidth.coerceAtLeast(1)
        val sourceH = sourceHeight.coerceAtLeast(1)
        // Capped at 1 so frames are never enlarged: 1920x1080 with limit 640 gives 0.333, so
        // 640x360, while 480x270 stays 480x270.
        val scale = (maxDimension.toFloat() / max(sourceW, sourceH).toFloat()).coerceAtMost(1f)
        val width = max(1, (sourceW * scale).roundToInt())
        val height = max(1, (sourceH * scale).roundToInt())
        return retriever.getScaledFrameAtTime(
            timeUs.coerceAtLeast(0L),
            if (precise) MediaMetadataRetriever.OPTION_CLOSEST else MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
            width,
            height,
        )
    }

    override fun close() {
        retriever.release()
    }
}
