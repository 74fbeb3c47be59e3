/*
 * Keeps a history of finished analyses as one JSON array string in private SharedPreferences,
 * while the PDFs themselves sit in a folder under the app's files directory. Each call to load,
 * persist or delete reads that string again. Persist and delete write the whole list back. A PDF
 * must already be in the results folder before persist is called. Load drops entries whose files
 * are gone, re-reads page counts from the PDFs and rewrites the stored JSON when a count differs.
 * Delete removes a PDF only when no other remaining entry still names it.
 */
package de.alrovik.sheetmusicpdf.android.ui

import android.content.Context
import android.content.SharedPreferences
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.core.content.FileProvider
import de.alrovik.sheetmusicpdf.android.core.AnalysisResult
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class ResultHistoryStore(private val context: Context) {
    private val preferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private val resultDir =
        File(context.filesDir, RESULT_DIR).apply { mkdirs() }

    fun load(): List<StoredAnalysisResult> {
        val raw = preferences.getString(KEY_HISTORY, null) ?: ""
        if (raw.isBlank()) return emptyList()
        // Any parsing or writing exception yields an empty history rather than an error.
        return runCatching {
            val array = JSONArray(raw)
            val parsed = buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    parseResult(item)?.let(::add)
                }
            }
            val metadataHasChanged = parsed.any { it.metadataChanged }
            // Newest first; entries stored without a timestamp read as 0 and sort last.
            val results = parsed.map { it.result }.sortedByDescending { result ->
                result.completedAtEpochMs
            }
            // Persist corrected page counts read from the PDFs.
            if (metadataHasChanged) write(results)
            results
        }.getOrDefault(emptyList())
    }

    fun delete(resultId: String): Long {
        val results = load()
        // An unknown id frees nothing and leaves the stored history untouched.
        val deletedResult = results.firstOrNull { result ->
            result.id == resultId
        } ?: return 0L

        val remainingResults = results.filterNot { result -> result.id == resultId }
        val remainingStorageNames = remainingResults
            .flatMap { result -> result.documents }
            .map { document -> document.storageName }
            .toSet()

        var freedBytes = 0L
        // Duplicate names are counted once, and files still shared with other entries are kept.
        deletedResult.documents
            .map { document -> document.storageName }
            .distinct()
            .filterNot { storageName -> storageName in remainingStorageNames }
            .forEach { storageName ->
                val file = File(resultDir, storageName)
                // Missing files add nothing to the freed total.
                if (file.isFile) {
                    val size = file.length()
                    // A failed delete throws here, so the history is not rewritten, although files
                    // deleted earlier in this loop stay deleted.
                    check(file.delete()) {
                        "PDF konnte nicht gelöscht werden: ${file.name}"
                    }
                    freedBytes += size
                }
            }

        write(remainingResults)
        return freedBytes
    }

    fun persist(result: AnalysisResult.Success): StoredAnalysisResult {
        // The name must refer to a file already placed in the results folder by the producer of
        // the result.
        val sourceFile = File(resultDir, result.pdfStorageName)
        require(sourceFile.isFile) { "Erzeugte PDF ist nicht mehr verfügbar." }

        val stored = StoredAnalysisResult(
            id = UUID.randomUUID().toString(),
            title = result.title,
            completedAtEpochMs = System.currentTimeMillis(),
            systemCount = result.systemCount,
            documents = listOf(
                StoredResultDocument(
                    id = "score",
                    label = "Gesamtpartitur",
                    storageName = sourceFile.name,
                    exportFileName = "${safeFileName(result.title)}.pdf",
                    pageCount = result.pageCount,
                    uri = fileUri(sourceFile),
                ),
            ),
        )
        // The new entry goes first, and distinctBy keeps the first copy of any repeated id.
        val updated = listOf(stored) + load()
        write(updated.distinctBy { it.id })
        return stored
    }

    private fun parseResult(json: JSONObject): ParsedResult? {
        // An entry without an id is dropped entirely.
        val id = json.optString("id").ifBlank { return null }
        val title = json.optString("title").ifBlank { "Noten" }
        val documentsJson = json.optJSONArray("documents") ?: return null
        var metadataChanged = false
        val documents = buildList {
            for (index in 0 until documentsJson.length()) {
                val item = documentsJson.optJSONObject(index) ?: continue
                // A missing name gives an empty string, which resolves to the folder itself, fails
                // isFile and is skipped.
                val storageName = item.optString("storageName")
                val file = File(resultDir, storageName)
                if (!file.isFile) continue
                val storedPageCount = item.optInt("pageCount", 0)
                val pageCount = readPdfPageCount(file, storedPageCount)
                // Example: stored 0 with a 3-page PDF gives 3, which marks the entry for
                // rewriting; an unreadable PDF with stored 0 falls back to 1, which also differs.
                if (pageCount != storedPageCount) metadataChanged = true
                add(
                    StoredResultDocument(
                        id = item.optString("id", "score"),
                        label = item.optString("label", "Gesamtpartitur"),
                        storageName = storageName,
                        exportFileName = item.optString("exportFileName", "${safeFileName(title)}.pdf"),
                        pageCount = pageCount,
                        uri = fileUri(file),
                    ),
                )
            }
        }
        // Entries whose PDFs have all vanished are discarded.
        if (documents.isEmpty()) return null
        return ParsedResult(
            result = StoredAnalysisResult(
                id = id,
                title = title,
                completedAtEpochMs = json.optLong("completedAtEpochMs", 0L),
                systemCount = json.optInt("systemCount", 0),
                documents = documents,
            ),
            metadataChanged = metadataChanged,
        )
    }

    private fun readPdfPageCount(file: File, storedPageCount: Int): Int {
        // The fallback is never below 1, so stored 0 becomes 1.
        val fallback = storedPageCount.coerceAtLeast(1)
        return runCatching {
            // Both the renderer and the descriptor are closed by use, even when reading fails.
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                PdfRenderer(descriptor).use { renderer -> renderer.pageCount.coerceAtLeast(1) }
            }
        }.getOrDefault(fallback)
    }

    /**
     * URIs are not saved; load rebuilds them from the file each time.
     */
    private fun write(results: List<StoredAnalysisResult>) {
        val array = JSONArray()
        results.forEach { result ->
            val docs = JSONArray()
            result.documents.forEach { document ->
                docs.put(
                    JSONObject()
                        .put("id", document.id)
                        .put("label", document.label)
                        .put("storageName", document.storageName)
                        .put("exportFileName", document.exportFileName)
                        .put("pageCount", document.pageCount),
                )
            }
            array.put(
                JSONObject()
                    .put("id", result.id)
                    .put("title", result.title)
                    .put("completedAtEpochMs", result.completedAtEpochMs)
                    .put("systemCount", result.systemCount)
                    .put("documents", docs),
            )
        }
        // apply updates the in-memory preferences at once and saves them to disk in the
        // background.
        preferences.edit().putString(KEY_HISTORY, array.toString()).apply()
    }

    /**
     * The authority string must match a FileProvider declared for the app, otherwise getUriForFile
     * throws.
     */
    private fun fileUri(file: File): Uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.files",
        file,
    )

    /**
     * Each run of disallowed characters becomes one underscore, so "Bach: Suite/1" turns into
     * "Bach_ Suite_1". Blank results become "Noten", and the name is cut to 80 characters after
     * trimming.
     */
    private fun safeFileName(title: String): String = title
        .replace(Regex("""[^A-Za-z0-9ÄÖÜäöüß._ -]+"""), "_")
        .trim()
        .ifBlank { "Noten" }
        .take(80)

    /**
     * Pairs a parsed entry with whether any of its page counts differed from the stored JSON.
     */
    private data class ParsedResult(
        val result: StoredAnalysisResult,
        val metadataChanged: Boolean,
    )

    private companion object {
        const val PREFERENCES = "sheetmusicpdf-result-history"
        const val KEY_HISTORY = "results"
        const val RESULT_DIR = "sheetmusicpdf-results"
    }
}
