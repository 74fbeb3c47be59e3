/*
 * Checks two pure rules of the source layer. YoutubeUrlNormalizer must turn each accepted YouTube
 * URL form into the canonical watch link and give null for anything else, and StreamSelector must
 * choose one stream candidate. Each assertion passes the input as its message, so a failure names
 * the form that broke.
 */
package de.alrovik.sheetmusicpdf.android.source

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SourceRulesTest {
    @Test
    fun everyYoutubeFormNormalizesToTheWatchLink() {
        val watch = "https://www.youtube.com/watch?v=dQw4w9WgXcQ"
        // Accepted: no scheme, extra query parameters before or after v, the short host, the
        // shorts, embed, live and v paths, the nocookie, mobile and music hosts, a trailing slash
        // and surrounding spaces.
        listOf(
            "https://www.youtube.com/watch?v=dQw4w9WgXcQ",
            "youtube.com/watch?v=dQw4w9WgXcQ&t=10",
            "https://youtu.be/dQw4w9WgXcQ",
            "youtu.be/dQw4w9WgXcQ?si=abc",
            "https://m.youtube.com/watch?feature=share&v=dQw4w9WgXcQ",
            "https://www.youtube.com/shorts/dQw4w9WgXcQ",
            "https://www.youtube.com/embed/dQw4w9WgXcQ",
            "https://www.youtube.com/live/dQw4w9WgXcQ/",
            "https://www.youtube.com/v/dQw4w9WgXcQ",
            "https://www.youtube-nocookie.com/embed/dQw4w9WgXcQ",
            "  https://music.youtube.com/watch?v=dQw4w9WgXcQ  ",
        ).forEach { assertEquals(it, watch, YoutubeUrlNormalizer.normalize(it)) }
        // Rejected: another host, an id that is too short or holds a character such as !, a
        // missing id, a channel path, and text that is no link.
        listOf(
            "https://vimeo.com/watch?v=dQw4w9WgXcQ",
            "https://www.youtube.com/watch?v=short",
            "https://www.youtube.com/watch?v=dQw4w9WgXc!",
            "https://www.youtube.com/watch",
            "https://www.youtube.com/channel/dQw4w9WgXcQ",
            "https://youtu.be/",
            "kein Link",
            "",
        ).forEach { assertNull(it, YoutubeUrlNormalizer.normalize(it)) }
    }

    @Test
    fun streamSelectionPrefersVideoOnlyUpToTheHeightLimit() {
        // Width is derived as height·16/9, so 1080 gives 1920 and 720 gives 1280.
        fun stream(height: Int, videoOnly: Boolean, fps: Int = 30, content: String = "s$height$videoOnly$fps") =
            StreamCandidate(content, height * 16 / 9, height, fps, videoOnly)
        // 1080p60 wins over 1080p30 and 720p among the video-only streams, and the 2160p muxed
        // stream is passed over.
        assertEquals(
            stream(1080, true, fps = 60),
            StreamSelector.select(listOf(stream(2160, false), stream(1080, true), stream(1080, true, fps = 60), stream(720, true))),
        )
        // Over the limit only when nothing fits; muxed streams only when no video-only one is usable.
        assertEquals(stream(4320, true), StreamSelector.select(listOf(stream(4320, true), stream(1080, false))))
        // A blank content string makes the video-only candidate unusable, so the muxed 720p stream
        // is taken.
        assertEquals(stream(720, false), StreamSelector.select(listOf(stream(1080, true, content = " "), stream(720, false))))
        // Neither candidate is usable, one with zero height and one with empty content, so nothing
        // is selected.
        assertNull(StreamSelector.select(listOf(stream(0, true), stream(720, false, content = ""))))
        assertNull(StreamSelector.select(emptyList()))
    }
}
