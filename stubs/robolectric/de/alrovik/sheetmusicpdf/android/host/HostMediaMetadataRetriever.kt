// Stand-in for the device's media decoder, which Robolectric (the app's host here) lacks: a shadow
// of android.media.MediaMetadataRetriever that really reads the given file or Uri with ffprobe and
// ffmpeg from Debian. Registered for every run in src/test/resources/robolectric.properties.
package de.alrovik.sheetmusicpdf.android.host

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaMetadataRetriever::class)
class HostMediaMetadataRetriever {
    private var file: File? = null
    private var copy: File? = null
    private val probed: Map<String, String> by lazy { probe() }

    @Implementation
    protected fun setDataSource(path: String) {
        val source = File(path)
        require(source.isFile) { "No such video file: $path" }
        file = source
    }

    @Implementation
    protected fun setDataSource(context: Context, uri: Uri) {
        if (uri.scheme == "file" || uri.scheme == null) return setDataSource(uri.path.orEmpty())
        // A content Uri is read through the resolver into a temporary copy that ffmpeg can open.
        val target = File.createTempFile("retriever", ".video").also { copy = it }
        val input = requireNotNull(context.contentResolver.openInputStream(uri)) { "Cannot open $uri" }
        input.use { stream -> target.outputStream().use { stream.copyTo(it) } }
        file = target
    }

    @Implementation
    protected fun extractMetadata(keyCode: Int): String? = when (keyCode) {
        MediaMetadataRetriever.METADATA_KEY_DURATION ->
            probed["duration"]?.toDoubleOrNull()?.let { (it * 1000).toLong().toString() }
        MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH -> probed["width"]
        MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT -> probed["height"]
        MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION ->
            (probed["TAG:rotate"] ?: probed["rotation"]?.toIntOrNull()?.let { ((-it % 360) + 360) % 360 }?.toString()) ?: "0"
        else -> null
    }

    @Implementation
    protected fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? = frame(timeUs, null)

    @Implementation
    protected fun getScaledFrameAtTime(timeUs: Long, option: Int, dstWidth: Int, dstHeight: Int): Bitmap? =
        frame(timeUs, "scale=$dstWidth:$dstHeight:force_original_aspect_ratio=decrease")

    @Implementation
    protected fun release() {
        copy?.delete()
        copy = null
        file = null
    }

    @Implementation
    protected fun close() = release()

    private fun probe(): Map<String, String> {
        val output = run(
            "ffprobe", "-v", "error", "-select_streams", "v:0",
            "-show_entries", "format=duration:stream=width,height:stream_tags=rotate:stream_side_data=rotation",
            "-of", "default=noprint_wrappers=1", source().absolutePath,
        )
        return String(output).lines().filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
    }

    /** The frame nearest [timeUs] as a PNG decoded into a Bitmap; a negative time takes the middle. */
    private fun frame(timeUs: Long, filter: String?): Bitmap? {
        val durationUs = ((probed["duration"]?.toDoubleOrNull() ?: 0.0) * 1_000_000).toLong()
        val atUs = if (timeUs < 0) durationUs / 2 else timeUs
        // A time inside the last frame's interval may decode nothing; step back half a second then.
        for (seekUs in listOf(atUs, (atUs - 500_000L).coerceAtLeast(0L)).distinct()) {
            val command = mutableListOf("ffmpeg", "-v", "error", "-ss", String.format(Locale.US, "%.6f", seekUs / 1e6), "-i", source().absolutePath, "-frames:v", "1")
            if (filter != null) command += listOf("-vf", filter)
            command += listOf("-f", "image2pipe", "-vcodec", "png", "-")
            val png = run(*command.toTypedArray())
            if (png.isNotEmpty()) return BitmapFactory.decodeByteArray(png, 0, png.size)
        }
        return null
    }

    private fun source(): File = checkNotNull(file) { "setDataSource was not called" }

    private fun run(vararg command: String): ByteArray {
        val process = ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val output = process.inputStream.use { it.readBytes() }
        process.waitFor(60, TimeUnit.SECONDS)
        return output
    }
}
