package de.alrovik.sheetmusicpdf.android.ui.screens

import de.alrovik.sheetmusicpdf.android.ui.StoredResultDocument

/**
 * Turns a per-document key function into an index lookup that returns key(items[index]) for each
 * list slot.
 */
internal class ResultItemsKeyMapper(
    private val key: (item: StoredResultDocument) -> Any,
    private val items: List<StoredResultDocument>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
