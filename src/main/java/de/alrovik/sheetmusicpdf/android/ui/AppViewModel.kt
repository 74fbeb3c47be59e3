/*
 * Keeps the app's whole UI state in one StateFlow and moves it through choosing a video source,
 * resolving it to a descriptor, running the analysis, saving the result and browsing saved
 * results. A typed link, the clipboard, shared text, a shared video or a picked file all end in
 * selectSource, which launches a cancellable resolve job. startAnalysis needs the descriptor that
 * a finished resolve stores, then collects engine events in a second job and saves the final
 * result on the IO dispatcher before switching to the Result screen. History is read from
 * ResultHistoryStore when the view model is built and is updated after each save or delete.
 */
package de.alrovik.sheetmusicpdf.android.ui

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.alrovik.sheetmusicpdf.android.core.AnalysisEngine
import de.alrovik.sheetmusicpdf.android.core.AnalysisEvent
import de.alrovik.sheetmusicpdf.android.core.AnalysisProgress
import de.alrovik.sheetmusicpdf.android.core.AnalysisStage
import de.alrovik.sheetmusicpdf.android.core.AndroidAnalysisEngine
import de.alrovik.sheetmusicpdf.android.core.VideoSource
import de.alrovik.sheetmusicpdf.android.source.DefaultVideoSourceResolver
import de.alrovik.sheetmusicpdf.android.source.VideoSourceResolver
import de.alrovik.sheetmusicpdf.android.source.YoutubeUrlNormalizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The primary constructor takes any resolver and engine; the secondary constructor below supplies
 * the default implementations built from the application.
 */
class AppViewModel(
    application: Application,
    private val resolver: VideoSourceResolver,
    private val analysisEngine: AnalysisEngine,
) : AndroidViewModel(application) {
    /**
     * Used for the initial history load here, and for persist and delete calls, which run on
     * Dispatchers.IO.
     */
    private val resultStore = ResultHistoryStore(application)
    private val _state = MutableStateFlow(
        AppUiState(history = resultStore.load()),
    )
    val state: StateFlow<AppUiState> = _state.asStateFlow()
    /**
     * Holds only the latest resolve; selectSource and clearSelection cancel it so an older source
     * cannot write its descriptor over a newer choice.
     */
    private var resolveJob: Job? = null
    /**
     * Cancelled by startAnalysis, cancelAnalysis and returnHome, so at most one run updates
     * progress at a time.
     */
    private var analysisJob: Job? = null

    constructor(application: Application) : this(
        application = application,
        resolver = DefaultVideoSourceResolver(application),
        analysisEngine = AndroidAnalysisEngine(application),
    )

    /**
     * Opening the sheet clears any earlier error so an old message is not shown inside it.
     */
    fun openLinkSheet() = _state.update { it.copy(isLinkSheetOpen = true, error = null) }
    fun closeLinkSheet() = _state.update { it.copy(isLinkSheetOpen = false) }

    fun updateLinkDraft(value: String) = _state.update { it.copy(linkDraft = value, error = null) }

    fun pasteClipboard() {
        val clipboard = getApplication<Application>()
            .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only the first clip item is read; a missing clip or item gives an empty string, which is
        // ignored so the current draft is kept.
        val text = clipboard.primaryClip?.getItemAt(0)?.coerceToText(getApplication())?.toString().orEmpty()
        if (text.isNotBlank()) updateLinkDraft(text.trim())
    }

    fun selectLocal(uri: Uri, displayName: String) {
        selectSource(VideoSource.Local(uri = uri, displayName = displayName))
    }

    fun submitLink() {
        // On an invalid link the sheet stays open with the draft unchanged and an error is shown.
        val normalized = YoutubeUrlNormalizer.normalize(_state.value.linkDraft)
        if (normalized == null) {
            _state.update { it.copy(error = "Kein gültiger YouTube-Link.") }
            return
        }
        _state.update { it.copy(isLinkSheetOpen = false) }
        selectSource(VideoSource.Youtube(normalized))
    }

    fun clearSelection() {
        // Does not cancel a running analysis.
        resolveJob?.cancel()
        _state.update {
            it.copy(source = null, descriptor = null, isResolving = false, error = null, analysis = null)
        }
    }

    fun startAnalysis() {
        // Does nothing until a resolve has succeeded and stored a descriptor.
        val descriptor = _state.value.descriptor ?: return
        analysisJob?.cancel()
        _state.update {
            it.copy(
                screen = AppScreen.Analysis,
                error = null,
                analysis = AnalysisProgress(AnalysisStage.Preparing, 0f),
                result = null,
                selectedDocumentId = null,
            )
        }
        // Launched in viewModelScope, so the run also stops when the view model is cleared.
        analysisJob = viewModelScope.launch {
            analysisEngine.analyze(descriptor)
                .catch { throwable ->
                    _state.update {
                        // The screen stays on Analysis, with the error set and progress cleared.
                        it.copy(
                            error = throwable.message ?: "Analyse fehlgeschlagen.",
                            analysis = null,
                        )
                    }
                }
                .collect { event ->
                    when (event) {
                        // The shown fraction never moves backwards.
                        is AnalysisEvent.Progress -> _state.update {
                            // Stage comes from the event but the fraction takes the maximum: shown
                            // 0.6 and incoming 0.4 keeps 0.6, and 1.3 is clamped to 1.0. With no
                            // current progress the baseline is 0.
                            it.copy(
                                analysis = event.value.copy(
                                    fraction = maxOf(it.analysis?.fraction ?: 0f, event.value.fraction).coerceIn(0f, 1f),
                                ),
                            )
                        }
                        is AnalysisEvent.Completed -> {
                            // Persisting can fail after a finished analysis. The error is shown,
                            // progress is cleared and the screen stays on Analysis, so the unsaved
                            // result is never shown. A cancelled run (cancel, return home) shows
                            // nothing.
                            try {
                                // The value returned by persist is what gets shown and added to
                                // history, not event.result.
                                val storedResult = withContext(Dispatchers.IO) {
                                    resultStore.persist(event.result)
                                }
                                // The new result goes first and distinctBy keeps the first entry
                                // per id, so history [B, A] plus a stored A becomes [A, B].
                                _state.update { state ->
                                    state.copy(
                                        screen = AppScreen.Result,
                                        analysis = null,
                                        history = (listOf(storedResult) + state.history).distinctBy { it.id },
                                        result = storedResult,
                                        selectedDocumentId = storedResult.documents.firstOrNull()?.id,
                                        error = null,
                                    )
                                }
                            } catch (throwable: Throwable) {
                                // If the save failed because this job was cancelled, ensureActive
                                // throws here and the error update is skipped.
                                ensureActive()
                                _state.update {
                                    it.copy(
                                        error = throwable.message
                                            ?: "Ergebnis konnte nicht dauerhaft gespeichert werden.",
                                        analysis = null,
                                    )
                                }
                            }
                        }
                    }
                }
        }
    }

    fun openResult(resultId: String) {
        // Unknown ids are ignored; only results already in history can be opened.
        val result = _state.value.history.firstOrNull { it.id == resultId } ?: return
        _state.update {
            it.copy(
                screen = AppScreen.Result,
                result = result,
                selectedDocumentId = result.documents.firstOrNull()?.id,
                error = null,
            )
        }
    }

    fun selectResultDocument(documentId: String) {
        val result = _state.value.result ?: return
        // Ignores ids that are not among the current result's documents.
        if (result.documents.none { it.id == documentId }) return
        _state.update { it.copy(selectedDocumentId = documentId) }
    }

    fun deleteResult(resultId: String) {
        viewModelScope.launch {
            runCatching {
                // State changes only after the store delete has succeeded; a failure leaves
                // history as it was and shows an error.
                withContext(Dispatchers.IO) { resultStore.delete(resultId) }
            }.onFailure { throwable ->
                _state.update { it.copy(error = throwable.message ?: "Analyse konnte nicht gelöscht werden.") }
            }.onSuccess {
                _state.update { state ->
                    val clearsVisibleResult = state.result?.id == resultId
                    state.copy(
                        screen = if (clearsVisibleResult) AppScreen.Home else state.screen,
                        history = state.history.filterNot { result -> result.id == resultId },
                        result = if (clearsVisibleResult) null else state.result,
                        selectedDocumentId = if (clearsVisibleResult) null else state.selectedDocumentId,
                        error = null,
                    )
                }
            }
        }
    }

    fun cancelAnalysis() {
        analysisJob?.cancel()
        // Unlike returnHome, this leaves the result and selected document fields as they were.
        _state.update { it.copy(screen = AppScreen.Home, analysis = null, error = null) }
    }

    fun returnHome() {
        analysisJob?.cancel()
        _state.update {
            it.copy(
                screen = AppScreen.Home,
                analysis = null,
                result = null,
                selectedDocumentId = null,
                error = null,
            )
        }
    }

    fun acceptSharedText(text: String?) {
        // Null or invalid shared text is dropped silently, with no error shown.
        val link = YoutubeUrlNormalizer.normalize(text.orEmpty()) ?: return
        // Also fills the draft so the link sheet shows the shared link.
        _state.update { it.copy(linkDraft = link) }
        selectSource(VideoSource.Youtube(link))
    }

    fun acceptSharedVideo(uri: Uri?) {
        if (uri == null) return
        // Shared videos get a fixed display name, since none is passed in.
        selectSource(VideoSource.Local(uri = uri, displayName = "Video"))
    }

    /**
     * Resets the descriptor, result and document selection and moves to Home; a running analysis
     * job is not cancelled here.
     */
    private fun selectSource(source: VideoSource) {
        resolveJob?.cancel()
        _state.update {
            it.copy(
                source = source,
                descriptor = null,
                isResolving = true,
                error = null,
                screen = AppScreen.Home,
                result = null,
                selectedDocumentId = null,
            )
        }
        resolveJob = viewModelScope.launch {
            // runCatching also catches the cancellation thrown when this job is cancelled, which
            // is why onFailure checks ensureActive first.
            runCatching { resolver.resolve(source) }
                .onSuccess { descriptor ->
                    _state.update {
                        it.copy(source = source, descriptor = descriptor, isResolving = false, error = null)
                    }
                }
                .onFailure { throwable ->
                    // A cleared or newer selection cancelled this resolve and has set the state.
                    ensureActive()
                    // source is set again so the error stays paired with the source that failed.
                    _state.update {
                        it.copy(
                            source = source,
                            descriptor = null,
                            isResolving = false,
                            error = throwable.message ?: "Video konnte nicht geöffnet werden.",
                        )
                    }
                }
        }
    }

}
