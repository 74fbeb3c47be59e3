// Stand-in for NewPipe Extractor's downloader types (see stubs/newpipe/.../NewPipe.kt).
package org.schabi.newpipe.extractor.downloader

import org.schabi.newpipe.extractor.localization.Localization

/** Performs the HTTP requests of an extraction; the app hands in its own implementation. */
abstract class Downloader {
    /**
     * This stub declares only execute; NewPipe Extractor's Downloader also has get, head and post
     * helpers that call it.
     */
    abstract fun execute(request: Request): Response
}

class Request(
    private val httpMethod: String,
    private val url: String,
    private val headers: Map<String, List<String>>,
    private val dataToSend: ByteArray?,
    private val localization: Localization?,
) {
    fun httpMethod(): String = httpMethod
    fun url(): String = url
    fun headers(): Map<String, List<String>> = headers
    fun dataToSend(): ByteArray? = dataToSend
    fun localization(): Localization? = localization
}

class Response(
    private val responseCode: Int,
    private val responseMessage: String,
    private val responseHeaders: Map<String, List<String>>,
    private val responseBody: String,
    private val latestUrl: String,
) {
    fun responseCode(): Int = responseCode
    fun responseMessage(): String = responseMessage
    fun responseHeaders(): Map<String, List<String>> = responseHeaders
    fun responseBody(): String = responseBody
    fun latestUrl(): String = latestUrl
}
