/*
 * Turns a VideoSource into a VideoDescriptor, running all work on the IO dispatcher. For local
 * content URIs it checks that the file opens and is not empty, takes a name from the caller, the
 * provider or a fallback, and adds a cached JPEG thumbnail. For YouTube links it normalizes the
 * URL, loads StreamInfo through NewPipe, merges the video-only and muxed streams into candidates,
 * and lets StreamSelector pick one. NewPipe is set up lazily, once, before the first YouTube
 * lookup.
 */
package de.alrovik.sheetmusicpdf.android.source

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.provider.OpenableColumns
import de.alrovik.sheetmusicpdf.android.core.ResolvedStream
import de.alrovik.sheetmusicpdf.android.core.VideoDescriptor
import de.alrovik.sheetmusicpdf.android.core.VideoSource
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.stream.StreamInfo

/**
 * Kombiniert lokales Content-Provider-Laden und YouTube-Stream-Auswahl mit NewPipe Extractor.
 */
class DefaultVideoSourceResolver(
    private val context: Context,
) : VideoSourceResolver {

    /**
     * Set only after NewPipe.init returns. If init throws, the flag stays false and the next
     * YouTube resolve tries again.
     */
    @Volatile
    private var newPipeReady: Boolean = false

    override suspend fun resolve(source: VideoSource): VideoDescriptor = when (source) {
        is VideoSource.Local -> resolveLocal(source)
        is VideoSource.Youtube -> resolveYoutube(source)
    }

    /**
     * The descriptor is opened only to check it and is closed right away. A null descriptor throws
     * IllegalStateException and a zero length throws IllegalArgumentException. An unknown length
     * (-1) passes the check.
     */
    private suspend fun resolveLocal(source: VideoSource.Local): VideoDescriptor = withContext(Dispatchers.IO) {
        context.contentResolver.openAssetFileDescriptor(source.uri, "r")?.use { descriptor ->
            require(descriptor.length != 0L) { "Die Videodatei ist leer." }
        } ?: throw IllegalStateException("Die Videodatei kann nicht geöffnet werden.")

        // A blank name from the caller counts as missing, so the lookup goes on to the provider's
        // DISPLAY_NAME and then to "Video".
        val displayName = source.displayName?.takeIf { it.isNotBlank() }
            ?: queryDisplayName(source)
            ?: "Video"
        // A thumbnail failure gives null instead of failing the whole resolve. The value is a
        // file: URI string pointing into the cache.
        val thumbnailUri = createLocalThumbnail(source)?.toURI()?.toString()

        VideoDescriptor(
            title = displayName,
            source = source,
            thumbnailUrl = thumbnailUri,
        )
    }

    private suspend fun resolveYoutube(source: VideoSource.Youtube): VideoDescriptor = withContext(Dispatchers.IO) {
        // NewPipe must be initialized before StreamInfo.getInfo is called.
        ensureNewPipe()
        val normalizedSource = YoutubeUrlNormalizer.normalize(source.url)
            ?: throw IllegalStateException("Kein gültiger YouTube-Link.")
        // The descriptor carries the normalized URL, not the link the caller passed in.
        val normalizedYoutubeSource = VideoSource.Youtube(normalizedSource)

        val streamInfo = StreamInfo.getInfo(ServiceList.YouTube, normalizedSource)

        // Video-only streams come first, then muxed ones. The videoOnly flag records which list
        // each candidate came from, and a null list adds nothing.
        val candidates = buildList {
            streamInfo.videoOnlyStreams.orEmpty().forEach { stream ->
                add(
                    StreamCandidate(
                        content = stream.content,
                        width = stream.width,
                        height = stream.height,
                        fps = stream.fps,
                        videoOnly = true,
                    )
                )
            }
            streamInfo.videoStreams.orEmpty().forEach { stream ->
                add(
                    StreamCandidate(
                        content = stream.content,
                        width = stream.width,
                        height = stream.height,
                        fps = stream.fps,
                        videoOnly = false,
                    )
                )
            }
        }

        val selected = StreamSelector.select(candidates)
            ?: throw IllegalStateException("Für dieses Video wurde kein geeigneter Videostream gefunden.")

        // Picks the thumbnail with the largest pixel area, with negative sizes counted as 0. For
        // example, 1280x720 (921600) beats 480x360 (172800). An empty list gives null.
        val thumbnail = streamInfo.thumbnails.maxByOrNull { thumb ->
            (thumb.width.coerceAtLeast(0)) * (thumb.height.coerceAtLeast(0))
        }?.url

        VideoDescriptor(
            title = streamInfo.name.ifBlank { "YouTube-Video" },
            source = normalizedYoutubeSource,
            thumbnailUrl = thumbnail,
            durationSeconds = streamInfo.duration.takeIf { it > 0L },
            selectedStream = ResolvedStream(
                content = selected.content,
                width = selected.width,
                height = selected.height,
                fps = selected.fps,
                videoOnly = selected.videoOnly,
            ),
        )
    }

    @Synchronized
    private fun ensureNewPipe() {
        if (newPipeReady) return

        // A locale with a blank language or country, such as the root locale, falls back to "en"
        // and "DE".
        val locale = Locale.getDefault()
        val language = locale.language.takeIf { it.isNotBlank() } ?: "en"
        val country = locale.country.takeIf { it.isNotBlank() } ?: "DE"
        NewPipe.init(
            OkHttpNewPipeDownloader(),
            Localization(language, country),
            ContentCountry(country),
        )
        newPipeReady = true
    }

    /**
     * The cache key is the first 20 hex characters of the SHA-256 of the URI string, so the same
     * URI reuses cacheDir/thumbnails/<key>.jpg. Any exception along the way becomes null through
     * runCatching.
     */
    private fun createLocalThumbnail(source: VideoSource.Local): File? {
        return runCatching {
            val digest = MessageDigest.getInstance("SHA-256")
            val key = digest.digest(source.uri.toString().toByteArray()).joinToString("") { byte ->
                "%02x".format(byte)
            }.take(20)
            val cacheDir = File(context.cacheDir, "thumbnails").apply { mkdirs() }
            val output = File(cacheDir, "$key.jpg")
            // A non-empty cached file is returned without opening the video again.
            if (output.isFile && output.length() > 0L) return output

            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, source.uri)
                // If no frame comes back, the method returns null, and the finally block still
                // releases the retriever.
                val frame = retriever.getFrameAtTime(-1L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                    ?: return null
                output.outputStream().use { stream ->
                    frame.compress(Bitmap.CompressFormat.JPEG, 86, stream)
                }
                frame.recycle()
            } finally {
                retriever.release()
            }
            // Checking again means an empty file left by a failed compress is never returned.
            output.takeIf { it.isFile && it.length() > 0L }
        }.getOrNull()
    }

    /**
     * Returns null when the query gives no cursor, the column is missing, or there are no rows.
     */
    private fun queryDisplayName(source: VideoSource.Local): String? =
        context.contentResolver.query(
            source.uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null,
        )?.use { cursor ->
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
        }
}
