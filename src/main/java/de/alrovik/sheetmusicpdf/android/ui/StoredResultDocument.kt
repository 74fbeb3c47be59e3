/*
 * Describes one stored PDF: file name, export name, page count and content URI.
 */
package de.alrovik.sheetmusicpdf.android.ui

import android.net.Uri

data class StoredResultDocument(
    val id: String,
    val label: String,
    val storageName: String,
    val exportFileName: String,
    val pageCount: Int,
    val uri: Uri,
)
