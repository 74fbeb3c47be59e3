// Stand-in for NewPipe Extractor (org.schabi.newpipe.extractor), which no registry reachable here
// serves: a small working replacement of the members this app calls, written from its callers.
package org.schabi.newpipe.extractor

import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization

/** Holds the downloader, localization and country that every extraction uses. */
object NewPipe {
    @Volatile
    var downloader: Downloader? = null
        private set

    @Volatile
    var preferredLocalization: Localization? = null
        private set

    @Volatile
    var preferredContentCountry: ContentCountry? = null
        private set

    fun init(downloader: Downloader, localization: Localization, contentCountry: ContentCountry) {
        this.downloader = downloader
        preferredLocalization = localization
        preferredContentCountry = contentCountry
    }
}

/** A streaming service; [baseUrl] is where its pages are fetched from. */
class StreamingService internal constructor(val serviceName: String, private val baseUrlProperty: String, private val defaultBaseUrl: String) {
    /** The system property [baseUrlProperty] points the service at another server, e.g. on this machine. */
    val baseUrl: String get() = System.getProperty(baseUrlProperty, defaultBaseUrl).trimEnd('/')
}

object ServiceList {
    @JvmField
    val YouTube = StreamingService("YouTube", "youtube.base.url", "https://www.youtube.com")
}

/** A thumbnail of a video. */
class Image(val url: String, val width: Int, val height: Int)
