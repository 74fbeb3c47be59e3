/*
 * Describes a written PDF by its URI, file and two page counts.
 */
package de.alrovik.sheetmusicpdf.android.core

import android.net.Uri
import java.io.File

data class PdfOutput(
    val uri: Uri,
    val file: File,
    val pageCount: Int,
    val writerPageCount: Int,
)
