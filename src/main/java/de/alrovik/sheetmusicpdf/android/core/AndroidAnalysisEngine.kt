/*
 * Turns a local or downloaded video into a score PDF as a flow of progress events that ends in one
 * Completed event, unless it throws or is cancelled. analyze prepares the source and wraps it in a
 * FrameSource. analyzePrepared then samples frames at planned times, adds refinement samples,
 * groups similar observations into ReducedStates and checks them against validation samples.
 * Finally it decodes each state's time at output size and writes every score system not already
 * written. FrameSource owns the decoders and switches to the metadata decoder for good once the
 * sequential one fails. Progress moves through fixed bands: 0.02, 0.12–0.45, 0.45–0.62, 0.62,
 * 0.7–0.8 and 0.8–0.98.
 */
package de.alrovik.sheetmusicpdf.android.core

import android.content.Context
import android.graphics.Bitmap
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Turns a video into the score PDF: prepare, sample, refine, reduce to states, validate, then
 * write each state's systems once. Runs on Dispatchers.Default.
 */
class AndroidAnalysisEngine(
    private val context: Context,
    private val profile: ScanParameterProfile = ScanParameterProfile(),
) : AnalysisEngine {
    private val analyzer = BitmapScoreAnalyzer()
    /**
     * Built once per engine. The read timeout applies to each read of the stream, so a long but
     * steady download is not cut off after 30 seconds.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(true)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Each collection runs the whole pipeline again, download included. Cancelling the collector
     * stops the download at its next chunk and still deletes the temp file.
     */
    override fun analyze(video: VideoDescriptor): Flow<AnalysisEvent> = flow {
        emitProgress(AnalysisStage.Preparing, 0.02f)
        val prepared = prepare(video)
        try {
            // use closes both decoders whether the analysis completes, throws or is cancelled; the
            // downloaded file is deleted only after that close.
            FrameSource(prepared).use { source -> analyzePrepared(video, source) }
        } finally {
            // A downloaded stream is only needed for this run.
            if (prepared is PreparedVideo.LocalFile) prepared.file.delete()
        }
    }.flowOn(Dispatchers.Default)

    /**
     * The stages must run in this order: refinement times come from the initial observations,
     * playbackLike comes from the merged list, and validation times come from the initial times.
     */
    private suspend fun FlowCollector<AnalysisEvent>.analyzePrepared(video: VideoDescriptor, source: FrameSource) {
        val durationUs = source.durationUs
        val initialTimes = SparseScanPlanner.initialTimes(durationUs, profile.targetSamples)
        val observations = observe(source, initialTimes, AnalysisStage.ReadingVideo, 0.12f, 0.45f)

        val refinementTimes = SparseScanPlanner.refinementTimes(observations, profile.refinementGapUs, profile.changeThreshold)
        val merged = (observations + observe(source, refinementTimes, AnalysisStage.FindingScore, 0.45f, 0.62f))
            .sortedWith(RefinementTimeComparator())
        // This flag picks the similarity threshold used by both reduce and validate.
        val playbackLike = SparseScanPlanner.playbackLikely(merged)

        emitProgress(AnalysisStage.Reconstructing, 0.62f)
        val reduction = reduce(merged, playbackLike)

        val validationTimes = SparseScanPlanner.validationTimes(durationUs, initialTimes)
        val validation = observe(source, validationTimes, AnalysisStage.Checking, 0.7f, 0.8f)
        // Validation frames without pages are ignored, and the others either confirm a state or
        // add one, so the state list can only grow here.
        val states = validate(reduction.states, validation, playbackLike)

        emitProgress(AnalysisStage.CreatingPdf, 0.8f)
        // Each written system's bitmap stays referenced by its row until the inner finally
        // recycles it. Rows are compared by signature only.
        ScorePdfWriter(context, video.title).use { writer ->
            val written = mutableListOf<PendingOutputRow>()
            try {
                var done = 0
                // Frames are decoded at OUTPUT_DIMENSION in time order. With no states the
                // callback never runs, so the progress division below never sees zero.
                source.sample(states.map { it.representative.timeUs }, OUTPUT_DIMENSION) { _, frame ->
                    analyzer.extractScoreSystems(frame).forEach { system ->
                        val row = PendingOutputRow(system, analyzer.fullPairSignature(system), analyzer.pairSignature(system))
                        // A system still visible after a scroll or a repeated page is written once.
                        if (written.any { isSameRow(it, row) }) {
                            // A repeat is neither handed to the writer nor kept as a row, so its
                            // bitmap is released at once.
                            system.recycle()
                        } else {
                            writer.addScoreImage(system)
                            written += row
                        }
                    }
                    done += 1
                    // With 5 states, finishing the second reports 0.8 + 0.18 * 2 / 5 = 0.872.
                    emitProgress(AnalysisStage.CreatingPdf, 0.8f + 0.18f * done / states.size)
                }
                val output = writer.finish()
                // systemCount counts only the systems added, so repeats skipped above lower it.
                emit(
                    AnalysisEvent.Completed(
                        AnalysisResult.Success(video.title, output.uri, output.file.name, output.pageCount, writer.systemCount),
                    ),
                )
            } finally {
                written.forEach { it.bitmap.recycle() }
            }
        }
    }

    /**
     * A local Uri is decoded in place. A YouTube source needs selectedStream; without it the flow
     * fails before any frame is read.
     */
    private suspend fun FlowCollector<AnalysisEvent>.prepare(video: VideoDescriptor): PreparedVideo =
        when (val source = video.source) {
            is VideoSource.Local -> PreparedVideo.LocalUri(source.uri)
            is VideoSource.Youtube -> {
                val stream = video.selectedStream
                    ?: throw IllegalStateException("Für dieses Video wurde kein geeigneter Videostream gefunden.")
                PreparedVideo.LocalFile(download(stream.content))
            }
        }

    /**
     * Streams the body into a new temp file in the cache directory, and any failure, cancellation
     * included, deletes the partial file and rethrows. total is -1 when the server sends no length
     * and is passed on as it is.
     */
    private suspend fun FlowCollector<AnalysisEvent>.download(url: String): File {
        val file = File.createTempFile("stream", ".video", context.cacheDir)
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Video konnte nicht geladen werden (HTTP ${response.code}).")
                val body = response.body ?: throw IOException("Video konnte nicht geladen werden.")
                val total = body.contentLength()
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(DOWNLOAD_BUFFER)
                        var done = 0L
                        var reported = 0L
                        while (true) {
                            // Checked before every read, so a cancel takes effect within one 64
                            // KiB buffer.
                            currentCoroutineContext().ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            done += read
                            // Reports at most once per 256 KiB copied, which is every fourth read
                            // when reads are full. The call after the loop reports the exact
                            // total.
                            if (done - reported >= DOWNLOAD_REPORT_STEP) {
                                emitPreparingProgress(done, total)
                                reported = done
                            }
                        }
                        emitPreparingProgress(done, total)
                    }
                }
            }
            return file
        } catch (throwable: Throwable) {
            file.delete()
            throw throwable
        }
    }

    /** Samples [times] and observes each frame, moving the stage's progress from [from] to [to]. */
    private suspend fun FlowCollector<AnalysisEvent>.observe(
        source: FrameSource,
        times: List<Long>,
        stage: AnalysisStage,
        from: Float,
        to: Float,
    ): List<FrameObservation> {
        // Progress starts at from before any frame arrives and moves in equal steps. From 0.12 to
        // 0.45 over 40 times, the tenth frame reports 0.12 + 0.33 * 10 / 40 ≈ 0.2025. A time that
        // yields no frame is skipped, and then to is never reached. coerceAtLeast keeps an empty
        // list from dividing by zero.
        emitProgress(stage, from)
        val observations = mutableListOf<FrameObservation>()
        source.sample(times, SAMPLE_DIMENSION) { timeUs, frame ->
            observations += analyzer.observe(frame, timeUs)
            emitProgress(stage, from + (to - from) * observations.size / times.size.coerceAtLeast(1))
        }
        return observations
    }

    /**
     * Consecutive similar frames form one state; frames without pages form none. Transient states
     * (one sample between two others), states without score and adjacent duplicates are dropped.
     */
    internal fun reduce(observations: List<FrameObservation>, playbackLike: Boolean): ReductionResult {
        // An observation joins the current group when both it and the group's last member have no
        // pages, or when it is at least threshold-similar to that last member. Because each frame
        // is compared only with the last member, a slow drift can chain into one group.
        val threshold = sameStateThreshold(playbackLike)
        val groups = mutableListOf<MutableList<FrameObservation>>()
        for (observation in observations.sortedWith(PlaybackTimeComparator())) {
            val current = groups.lastOrNull()
            val continues = current != null && (
                if (observation.pages.isEmpty()) current.last().pages.isEmpty()
                else SignatureSimilarity.frame(current.last(), observation) >= threshold
                )
            if (continues) current!! += observation else groups += mutableListOf(observation)
        }
        val raw = groups.map(::stateOf)

        val firstScore = raw.indexOfFirst { it.representative.pages.isNotEmpty() }
        val lastScore = raw.indexOfLast { it.representative.pages.isNotEmpty() }
        // terminal counts score-less states before the first and after the last state with pages.
        // For [dark, A, dark, B, dark, dark] it is 1 + (5 - 3) = 3, which leaves 6 - 3 - 2 = 1
        // transient dark state. With no score at all, every state is terminal and scored is empty.
        val terminal = if (firstScore < 0) raw.size else firstScore + (raw.lastIndex - lastScore)
        val scored = raw.filter { it.representative.pages.isNotEmpty() }
        // Score-less states between scores (a black frame between pages) count as transient too.
        var transient = raw.size - terminal - scored.size
        // Indices refer to the scored list, so a one-sample state counts as transient even when a
        // dark state separates it from its neighbours. The first and last scored states are always
        // kept.
        val kept = scored.filterIndexed { index, state ->
            val isTransient = state.sampleCount == 1 && index > 0 && index < scored.lastIndex
            if (isTransient) transient += 1
            !isTransient
        }

        val states = mutableListOf<ReducedState>()
        var duplicates = 0
        for (state in kept) {
            val previous = states.lastOrNull()
            // Each state is compared with the last state so far, whose representative may come
            // from an earlier merge. Three similar states in a row therefore fold into one and
            // count as two duplicates.
            if (previous != null && SignatureSimilarity.frame(previous.representative, state.representative) >= threshold) {
                states[states.lastIndex] = merge(previous, state)
                duplicates += 1
            } else {
                states += state
            }
        }
        return ReductionResult(states, playbackLike, raw.size, transient, terminal, duplicates)
    }

    /**
     * A validation frame with pages confirms the state it matches; one that matches none adds the
     * state it shows.
     */
    internal fun validate(
        states: List<ReducedState>,
        validation: List<FrameObservation>,
        playbackLike: Boolean,
    ): List<ReducedState> {
        val threshold = sameStateThreshold(playbackLike)
        val result = states.toMutableList()
        for (observation in validation) {
            if (observation.pages.isEmpty()) continue
            // A state added for an earlier validation frame can match a later one. With no states
            // at all, maxByOrNull gives null and the frame becomes a new single-sample state.
            val index = result.indices.maxByOrNull { SignatureSimilarity.frame(result[it].representative, observation) }
            if (index != null && SignatureSimilarity.frame(result[index].representative, observation) >= threshold) {
                // A confirmation only records the time; the representative and the time span stay
                // unchanged.
                result[index] = result[index].copy(rereadTimesUs = result[index].rereadTimesUs + observation.timeUs)
            } else {
                result += ReducedState(observation.timeUs, observation.timeUs, 1, observation, listOf(observation.timeUs))
            }
        }
        return result.sortedBy { it.firstTimeUs }
    }

    private fun sameStateThreshold(playbackLike: Boolean): Float =
        // During playback a moving cursor or a small scroll keeps the page; otherwise any change
        // the planner would refine starts a new state.
        if (playbackLike) PLAYBACK_SAME_STATE_SIMILARITY else profile.changeThreshold

    /**
     * Groups are never empty, and maxBy keeps the first of equally good observations.
     */
    private fun stateOf(group: List<FrameObservation>): ReducedState =
        ReducedState(group.first().timeUs, group.last().timeUs, group.size, group.maxBy(::quality))

    /**
     * On equal quality, the earlier state's representative is kept.
     */
    private fun merge(first: ReducedState, second: ReducedState): ReducedState =
        ReducedState(
            firstTimeUs = first.firstTimeUs,
            lastTimeUs = second.lastTimeUs,
            sampleCount = first.sampleCount + second.sampleCount,
            representative = if (quality(second.representative) > quality(first.representative)) second.representative else first.representative,
            rereadTimesUs = first.rereadTimesUs + second.rereadTimesUs,
        )

    /**
     * Mean page quality, so pages of 0.6 and 0.8 give 0.7; a frame without pages scores 0.
     */
    private fun quality(observation: FrameObservation): Float =
        if (observation.pages.isEmpty()) 0f else observation.pages.sumOf { it.quality.toDouble() }.toFloat() / observation.pages.size

    /**
     * Both signatures must reach 0.86; a match on only one keeps the system as a new row.
     */
    private fun isSameRow(written: PendingOutputRow, candidate: PendingOutputRow): Boolean =
        SignatureSimilarity.binary(written.full, candidate.full) >= SAME_ROW_SIMILARITY &&
            SignatureSimilarity.binary(written.notation, candidate.notation) >= SAME_ROW_SIMILARITY

    private suspend fun FlowCollector<AnalysisEvent>.emitProgress(stage: AnalysisStage, fraction: Float) {
        emit(AnalysisEvent.Progress(AnalysisProgress(stage, fraction)))
    }

    /**
     * Samples frames through the sequential decoder and falls back to MetadataFrameDecoder for the
     * rest of the run once that decoder can't open the track or fails.
     */
    private inner class FrameSource(private val prepared: PreparedVideo) : Closeable {
        /**
         * If construction fails with one of these three exception types, the metadata decoder
         * serves the whole run; any other exception propagates.
         */
        private var sequential: SequentialFrameDecoder? = try {
            SequentialFrameDecoder(context, prepared)
        } catch (exception: IllegalArgumentException) {
            null
        } catch (exception: IllegalStateException) {
            null
        } catch (exception: IOException) {
            null
        }
        private var metadata: MetadataFrameDecoder? = null

        /**
         * A sequential duration of zero or less falls back to the metadata decoder and creates it.
         */
        val durationUs: Long
            get() = sequential?.durationUs?.takeIf { it > 0L } ?: metadata().durationUs

        private fun metadata(): MetadataFrameDecoder =
            metadata ?: MetadataFrameDecoder(context, prepared).also { metadata = it }

        /** Calls [onFrame] for each time in order; the frame is recycled after the call. */
        suspend fun sample(times: List<Long>, maxDimension: Int, onFrame: suspend (Long, Bitmap) -> Unit) {
            var remaining = times.sorted()
            sequential?.let { decoder ->
                var lastUs = -1L
                // On SequentialDecoderUnavailable the decoder is closed and dropped for the rest
                // of the run. Only times after the last delivered frame go to the metadata
                // decoder: for 1, 2, 3 and 4 s failing after 2 s, only 3 and 4 s are read that
                // way. With lastUs still at -1, every time is retried.
                try {
                    decoder.scan(remaining, maxDimension) { timeUs, frame ->
                        lastUs = timeUs
                        onFrame(timeUs, frame)
                    }
                    return
                } catch (exception: SequentialDecoderUnavailable) {
                    decoder.close()
                    sequential = null
                    remaining = remaining.filter { it > lastUs }
                }
            }
            for (timeUs in remaining) {
                currentCoroutineContext().ensureActive()
                // A time with no frame from the metadata decoder is skipped without calling
                // onFrame.
                val frame = metadata().frameAtScaled(timeUs, maxDimension) ?: continue
                try {
                    onFrame(timeUs, frame)
                } finally {
                    // Recycled even when onFrame throws, so the callback must not keep the frame.
                    frame.recycle()
                }
            }
        }

        override fun close() {
            sequential?.close()
            metadata?.close()
        }
    }

    private companion object {
        // Frames are observed at the analyzer's working size and cut for the PDF at full HD.
        const val SAMPLE_DIMENSION = 640
        const val OUTPUT_DIMENSION = 1920
        // The planner's lower bound of a small scroll or cursor move.
        const val PLAYBACK_SAME_STATE_SIMILARITY = 0.42f
        // Above this, a system is a repeat of one already written (the planner's same-page bound).
        const val SAME_ROW_SIMILARITY = 0.86f
        const val DOWNLOAD_BUFFER = 64 * 1024
        // Reports download progress about every 256 KiB.
        const val DOWNLOAD_REPORT_STEP = 256L * 1024L
    }
}
