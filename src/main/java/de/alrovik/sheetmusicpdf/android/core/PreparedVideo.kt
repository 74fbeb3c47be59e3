package de.alrovik.sheetmusicpdf.android.core

import android.net.Uri
import java.io.File

/** A video ready to decode: a local Uri as chosen, or a file downloaded into the cache. */
sealed interface PreparedVideo {
    data class LocalUri(val uri: Uri) : PreparedVideo
    data class LocalFile(val file: File) : PreparedVideo
}
