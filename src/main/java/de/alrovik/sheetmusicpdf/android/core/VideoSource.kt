package de.alrovik.sheetmusicpdf.android.core

import android.net.Uri

/** Where a video comes from: a local content or file Uri, or a YouTube link. */
sealed interface VideoSource {
    data class Local(val uri: Uri, val displayName: String?) : VideoSource
    data class Youtube(val url: String) : VideoSource
}
