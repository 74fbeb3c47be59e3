/*
 * Adapts NewPipe's Downloader interface to OkHttp. Each NewPipe Request's URL, multi-valued
 * headers, method and body are copied into an OkHttp request and executed synchronously. The whole
 * response body is read into a string for NewPipe's Response. The default client follows
 * redirects, with a 20 s connect timeout and a 30 s read timeout.
 */
package de.alrovik.sheetmusicpdf.android.source

import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response

/**
 * OkHttp-basierter Downloader für NewPipe Extractor.
 */
class OkHttpNewPipeDownloader(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(true)
        .followSslRedirects(true)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
) : Downloader() {
    override fun execute(request: Request): Response {
        val requestBuilder = okhttp3.Request.Builder().url(request.url())

        request.headers()?.forEach { (headerName, headerValues) ->
            headerValues.forEach { headerValue ->
                requestBuilder.addHeader(headerName, headerValue)
            }
        }

        // Accept-Language comes from the localization only when the copied headers lack one. The
        // builder is built early just so the header can be looked up.
        request.localization()?.let { localization ->
            if (requestBuilder.build().header("Accept-Language") == null) {
                requestBuilder.header("Accept-Language", localization.localizationCode)
            }
        }

        val dataToSend = request.dataToSend()
        val method = request.httpMethod().uppercase(Locale.ROOT)
        when (method) {
            "GET" -> requestBuilder.get()
            "HEAD" -> requestBuilder.head()
            else -> {
                // Methods other than GET and HEAD always send a body, using an empty array when
                // there is no data. The content type is the first Content-Type value, or null when
                // it is missing or cannot be parsed.
                val contentType = request.headers()
                    ?.get("Content-Type")
                    ?.firstOrNull()
                    ?.toMediaTypeOrNull()
                requestBuilder.method(
                    method,
                    (dataToSend ?: ByteArray(0)).toRequestBody(contentType),
                )
            }
        }

        // The use block closes the response. The URL passed on is the final one, after any
        // redirects.
        client.newCall(requestBuilder.build()).execute().use { response ->
            val body = response.body?.string().orEmpty()
            return Response(
                response.code,
                response.message,
                response.headers.toMultimap(),
                body,
                response.request.url.toString(),
            )
        }
    }
}
