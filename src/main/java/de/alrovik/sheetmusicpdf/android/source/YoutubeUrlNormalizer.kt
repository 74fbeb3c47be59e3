/*
 * Turns a pasted YouTube link into a canonical watch URL, or null when no video id can be found.
 * normalize adds a scheme to bare known hosts, parses the text with java.net.URI, picks an id
 * extractor by host, and accepts only an 11-character id of letters, digits, underscores or
 * hyphens.
 */
package de.alrovik.sheetmusicpdf.android.source

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

object YoutubeUrlNormalizer {
    private val videoIdPattern = Regex("[A-Za-z0-9_-]{11}")

    fun normalize(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return null

        val withScheme = if (!trimmed.contains("://")) {
            val host = trimmed.lowercase()
            if (host.startsWith("youtube.com/") ||
                host.startsWith("www.youtube.com/") ||
                host.startsWith("m.youtube.com/") ||
                host.startsWith("music.youtube.com/") ||
                host.startsWith("youtu.be/") ||
                host.startsWith("www.youtu.be/")
            ) {
                "https://$trimmed"
            } else {
                trimmed
            }
        } else {
            trimmed
        }

        // Malformed input makes URI throw, and both that and a missing host yield null.
        val uri = runCatching { URI(withScheme) }.getOrNull() ?: return null
        val host = uri.host?.lowercase() ?: return null

        val id = when {
            host == "youtu.be" || host == "www.youtu.be" -> firstPathSegment(uri.path)
            host == "youtube.com" || host.endsWith(".youtube.com") -> extractYoutubeComVideoId(uri)
            host == "youtube-nocookie.com" || host.endsWith(".youtube-nocookie.com") -> pathVideoId(uri.path, setOf("embed", "v"))
            else -> null
        } ?: return null

        if (!videoIdPattern.matches(id)) return null
        return "https://www.youtube.com/watch?v=$id"
    }

    private fun extractYoutubeComVideoId(uri: URI): String? {
        // Trailing slashes are stripped so that "/watch/" still matches the watch case.
        val path = uri.path.orEmpty().trimEnd('/')
        if (path.isBlank() || path == "/") return null
        if (path == "/watch") {
            return queryParameter(uri.rawQuery, "v")
        }
        return pathVideoId(path, setOf("shorts", "live", "embed", "v"))
    }

    private fun firstPathSegment(path: String?): String? =
        path.orEmpty().split('/').firstOrNull { it.isNotBlank() }

    private fun pathVideoId(path: String?, acceptedPrefixes: Set<String>): String? {
        val segments = path.orEmpty().split('/').filter { it.isNotBlank() }
        if (segments.size < 2) return null
        // The prefix check ignores case, and only the second segment is taken, so
        // "/embed/ID/extra" yields ID.
        if (segments.first().lowercase() !in acceptedPrefixes) return null
        return decode(segments[1])
    }

    private fun queryParameter(rawQuery: String?, key: String): String? {
        if (rawQuery.isNullOrBlank()) return null
        return rawQuery.split('&')
            .asSequence()
            .map { pair ->
                val separator = pair.indexOf('=')
                // A pair without '=' counts as a key with an empty value. The first pair whose
                // decoded key matches wins, and an empty value there gives null even if a later
                // pair has one.
                if (separator < 0) decode(pair) to "" else {
                    decode(pair.substring(0, separator)) to decode(pair.substring(separator + 1))
                }
            }
            .firstOrNull { it.first == key }
            ?.second
            ?.takeIf(String::isNotBlank)
    }

    /**
     * URLDecoder throws on malformed percent escapes, in which case the raw text is kept. It also
     * turns '+' into a space, which then fails the id pattern.
     */
    private fun decode(value: String): String =
        runCatching {
            URLDecoder.decode(value, StandardCharsets.UTF_8.name())
        }.getOrDefault(value)
}
