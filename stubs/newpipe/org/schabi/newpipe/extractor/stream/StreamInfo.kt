// Stand-in for NewPipe Extractor's StreamInfo (see stubs/newpipe/.../NewPipe.kt): fetches the
// watch page through the Downloader given to NewPipe.init and reads the player response from it.
package org.schabi.newpipe.extractor.stream

import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.downloader.Request

class VideoStream(val content: String, val width: Int, val height: Int, val fps: Int)

class StreamInfo(
    val name: String,
    /** In seconds. */
    val duration: Long,
    val thumbnails: List<Image>,
    val videoStreams: List<VideoStream>,
    val videoOnlyStreams: List<VideoStream>,
) {
    companion object {
        private const val PLAYER_RESPONSE_MARKER = "ytInitialPlayerResponse"

        @JvmStatic
        fun getInfo(service: StreamingService, url: String): StreamInfo {
            val downloader = NewPipe.downloader ?: throw IllegalStateException("NewPipe.init was not called")
            // Only the v= query parameter is read here, so a youtu.be or shorts link throws
            // IOException, while NewPipe Extractor's link handler accepts such forms.
            val id = URI(url).rawQuery.orEmpty().split('&')
                .firstOrNull { it.startsWith("v=") }?.substringAfter("v=")
                ?.takeIf { it.isNotBlank() } ?: throw IOException("No video id in $url")
            val watchUrl = "${service.baseUrl}/watch?v=${URLEncoder.encode(id, "UTF-8")}"
            val response = downloader.execute(Request("GET", watchUrl, emptyMap(), null, NewPipe.preferredLocalization))
            if (response.responseCode() != 200) {
                throw IOException("Watch page answered ${response.responseCode()} ${response.responseMessage()}")
            }
            val page = response.responseBody()
            val marker = page.indexOf(PLAYER_RESPONSE_MARKER)
            if (marker < 0) throw IOException("No player response in the watch page")
            val player = JSONTokener(page.substring(page.indexOf('{', marker))).nextValue() as? JSONObject
                ?: throw IOException("Unreadable player response")
            val status = player.optJSONObject("playabilityStatus")
            if (status?.optString("status") != "OK") {
                throw IOException("Video unavailable: ${status?.optString("reason").orEmpty()}")
            }
            val details = player.getJSONObject("videoDetails")
            val streaming = player.optJSONObject("streamingData") ?: JSONObject()
            val adaptive = streams(streaming.optJSONArray("adaptiveFormats"))
            return StreamInfo(
                name = details.optString("title"),
                duration = details.optString("lengthSeconds").toLongOrNull() ?: 0L,
                thumbnails = objects(details.optJSONObject("thumbnail")?.optJSONArray("thumbnails")).map {
                    Image(it.getString("url"), it.optInt("width"), it.optInt("height"))
                },
                videoStreams = streams(streaming.optJSONArray("formats")).map { it.second },
                videoOnlyStreams = adaptive.filter { it.first.startsWith("video/") }.map { it.second },
            )
        }

        private fun objects(array: JSONArray?): List<JSONObject> =
            (0 until (array?.length() ?: 0)).mapNotNull { array?.optJSONObject(it) }

        /** Pairs each format's MIME type with its stream; formats without a URL are skipped. */
        private fun streams(array: JSONArray?): List<Pair<String, VideoStream>> =
            objects(array).filter { it.has("url") }.map {
                // Formats without a url field, such as those carrying only a signatureCipher, are
                // dropped in this stub, whereas NewPipe Extractor deciphers them into usable
                // streams.
                it.optString("mimeType") to VideoStream(it.getString("url"), it.optInt("width"), it.optInt("height"), it.optInt("fps"))
            }
    }
}
