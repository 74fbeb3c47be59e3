package de.alrovik.sheetmusicpdf.android.ui.screens

import de.alrovik.sheetmusicpdf.android.ui.StoredResultDocument

/**
 * A content-type function that returns null for every document, so all items share one content
 * type.
 */
internal object ResultItemsNullContentType : (StoredResultDocument) -> Nothing? {
    override fun invoke(item: StoredResultDocument): Nothing? {
        return null
    }
}
