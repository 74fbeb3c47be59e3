/*
 * Analyzes sheet-music frames held as Android bitmaps: it finds bright, paper-like regions as
 * pages, trims them to their staff content, reduces them to 160x120 binary signatures, and cuts
 * page or system crops out of them. Each routine reads a downscaled pixel array and classifies
 * every pixel by integer luminance and by channel spread, so strongly colored marks count as
 * background rather than ink. detectPages feeds observe, extractScoreCrops and
 * extractScoreSystems. scoreContentRect then narrows each page before signatureFor, scoreQuality
 * and notationSignature run. Intermediate bitmaps are recycled as soon as their pixels are read,
 * and returned crops are never the input bitmap itself.
 */
package de.alrovik.sheetmusicpdf.android.core

import android.graphics.Bitmap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Has no fields, so each call depends only on the bitmap it is given.
 */
internal class BitmapScoreAnalyzer {
    /**
     * Pages that analyzePage rejects are dropped, either for being under 24 px or for a quality
     * under 0.20. The page list can therefore be empty while the cursor flag still reflects the
     * whole frame.
     */
    fun observe(bitmap: Bitmap, timeUs: Long): FrameObservation {
        val observations = detectPages(bitmap).mapNotNull { rect ->
            analyzePage(bitmap, rect)?.observation
        }
        return FrameObservation(
            timeUs = timeUs,
            pages = observations,
            playbackCursor = hasPlaybackCursor(bitmap),
        )
    }

    /**
     * Works on the whole frame without page detection, and returns the signature with dense
     * staff-line rows erased.
     */
    fun outputSignature(bitmap: Bitmap): BinarySignature {
        val full = signatureFor(bitmap, PixelRect(0, 0, bitmap.width, bitmap.height))
        return notationSignature(full)
    }

    /**
     * Computes the same whole-frame, line-stripped signature as outputSignature.
     */
    fun pairSignature(bitmap: Bitmap): BinarySignature {
        val full = signatureFor(bitmap, PixelRect(0, 0, bitmap.width, bitmap.height))
        return notationSignature(full)
    }

    /**
     * Unlike the two methods above, this keeps the staff lines in the signature.
     */
    fun fullPairSignature(bitmap: Bitmap): BinarySignature =
        signatureFor(bitmap, PixelRect(0, 0, bitmap.width, bitmap.height))

    fun extractScoreCrops(bitmap: Bitmap): List<Bitmap> {
        val pagesRects = detectPages(bitmap)
        // If every page fails the quality check, all detected rectangles are used anyway with
        // quality 0. This way a frame with detected pages still yields crops.
        val pages = pagesRects.mapNotNull { analyzePage(bitmap, it) }.ifEmpty {
            pagesRects.map { rect ->
                val contentRect = scoreContentRect(bitmap, rect)
                AnalyzedPage(
                    rect = contentRect,
                    observation = PageObservation(
                        notationSignature(signatureFor(bitmap, contentRect)),
                        0f,
                    ),
                )
            }
        }
        return pages.mapNotNull { page ->
            val rect = addSafetyMargin(scoreContentRect(bitmap, page.rect), bitmap.width, bitmap.height)
            if (rect.width < 8 || rect.height < 8) null else {
                ownedCrop(bitmap, rect)
            }
        }
    }

    /**
     * Each page is split into systems. A page with no detected system is kept whole. Each piece is
     * widened, dropped if under 24 px, and then cut down to one staff when it holds several.
     */
    fun extractScoreSystems(bitmap: Bitmap): List<Bitmap> {
        val scoreRects = detectPages(bitmap).map { scoreContentRect(bitmap, it) }
        val systemRects = scoreRects.flatMap { scoreRect ->
            val detected = detectSystemRects(bitmap, scoreRect)
            detected.ifEmpty { listOf(scoreRect) }
        }
        return systemRects.mapNotNull { rect ->
            val safe = addSystemSafetyMargin(rect, bitmap.width, bitmap.height)
            if (safe.width < 24 || safe.height < 24) {
                null
            } else {
                val crop = ownedCrop(bitmap, safe)
                // The first crop is recycled only when sanitizing produced a new bitmap. When
                // sanitizing returned the crop itself, that crop is the result and must stay
                // alive.
                sanitizeSingleStaffOverlay(crop).also { sanitized ->
                    if (sanitized !== crop && !crop.isRecycled) crop.recycle()
                }
            }
        }
    }

    /**
     * Needs at least two staff candidates, and SharedRecognitionCore picks which one to keep. The
     * crop keeps a band of five spacings, and at least 10 px, around that staff's outer lines. For
     * example, spacing 12 with lines at 100 and 148 keeps rows 40 to 208.
     */
    private fun sanitizeSingleStaffOverlay(source: Bitmap): Bitmap {
        val staves = detectStaffCandidates(source)
        if (staves.size < 2) return source
        val centers = staves.map { it.centerY }.toFloatArray()
        val spacings = staves.map { it.spacing }.toFloatArray()
        val selected = SharedRecognitionCore.selectSingleStaffIndex(centers, spacings)
        if (selected !in staves.indices) return source
        val staff = staves[selected]
        val neighborhood = max(10f, staff.spacing * 5f)
        val top = (staff.firstLineY - neighborhood).roundToInt().coerceAtLeast(0)
        val bottom = (staff.lastLineY + neighborhood).roundToInt().coerceAtMost(source.height)
        // Cropping is skipped when the band would be under 24 rows, or when it reaches within 2 px
        // of both edges, since the crop would then change nothing.
        if (bottom - top < 24 || (top <= 2 && bottom >= source.height - 2)) return source
        return ownedCrop(source, PixelRect(0, top, source.width, bottom))
    }

    /**
     * The bitmap is scaled to at most 640 px wide. Rows whose count of dark, uncolored pixels
     * reaches 30% of the width, and at least 18, form line runs. Runs thicker than 1.4% of the
     * height, such as solid dark blocks, are ignored. Groups of five evenly spaced lines then
     * become staves.
     */
    private fun detectStaffCandidates(bitmap: Bitmap): List<StaffCandidate> {
        if (bitmap.width < 80 || bitmap.height < 40) return emptyList()
        val scale = minOf(1f, 640f / bitmap.width)
        val width = max(80, (bitmap.width * scale).roundToInt())
        val height = max(40, (bitmap.height * scale).roundToInt())
        val scaled = if (width == bitmap.width && height == bitmap.height) {
            bitmap
        } else {
            Bitmap.createScaledBitmap(bitmap, width, height, true)
        }
        val pixels = IntArray(width * height)
        scaled.getPixels(pixels, 0, width, 0, 0, width, height)
        if (scaled !== bitmap) scaled.recycle()

        val rowCounts = IntArray(height)
        for (y in 0 until height) {
            val offset = y * width
            var count = 0
            for (x in 0 until width) {
                val pixel = pixels[offset + x]
                val red = pixel shr 16 and 0xff
                val green = pixel shr 8 and 0xff
                val blue = pixel and 0xff
                val highestChannel = maxOf(red, green, blue)
                val lowestChannel = minOf(red, green, blue)
                // A pixel with a channel spread over 80 and a brightest channel over 115 counts as
                // colored. It is never counted as ink, however dark it is.
                val colored = highestChannel - lowestChannel > 80 && highestChannel > 115
                // The weights sum to 256, so the shift keeps luminance in 0 to 255.
                val luminance = (red * 77 + green * 150 + blue * 29) shr 8
                if (!colored && luminance < 185) count++
            }
            rowCounts[y] = count
        }

        val minRun = max(18, (width * 0.30f).roundToInt())
        val maxLineThickness = max(3, (height * 0.014f).roundToInt())
        val lineCenters = mutableListOf<Float>()
        var y = 0
        while (y < height) {
            if (rowCounts[y] < minRun) {
                y += 1
                continue
            }
            val start = y
            while (y + 1 < height && rowCounts[y + 1] >= minRun) y += 1
            // A run from row 40 to 42 is three rows thick and records a center of 41.
            if (y - start + 1 <= maxLineThickness) lineCenters += (start + y) / 2f
            y += 1
        }
        // Fewer than five lines cannot form a staff.
        if (lineCenters.size < 5) return emptyList()

        // Only vertical positions are reported, so only a y factor is needed to map back to the
        // input's rows.
        val yScale = bitmap.height / height.toFloat()
        // The largest allowed line gap is 7.5% of the scaled height, kept between 14 and 32 px.
        val maxSpacing = max(14f, min(32f, height * 0.075f))
        val result = mutableListOf<StaffCandidate>()
        var index = 0
        while (index + 4 < lineCenters.size) {
            val group = lineCenters.subList(index, index + 5)
            val gaps = FloatArray(4) { group[it + 1] - group[it] }
            // The typical gap is the mean of the two middle sorted gaps, so one outlier cannot set
            // it. For gaps 10, 11, 10 and 18 it is 10.5, with a tolerance of 3.99. The gap of 18
            // is 7.5 away, so the window is unstable and shifts by one line.
            val typicalGap = gaps.sorted().let { (it[1] + it[2]) / 2f }
            val tolerance = max(1.8f, typicalGap * 0.38f)
            val stable = gaps.all { abs(it - typicalGap) <= tolerance }
            if (typicalGap in 2f..maxSpacing && stable) {
                result += StaffCandidate(
                    centerY = (group.first() + group.last()) / 2f * yScale,
                    spacing = typicalGap * yScale,
                    firstLineY = group.first() * yScale,
                    lastLineY = group.last() * yScale,
                )
                // An accepted staff consumes all five of its lines, so no line belongs to two
                // candidates.
                index += 5
            } else {
                index += 1
            }
        }
        return result
    }

    /**
     * Applies the same row test inside scoreRect and groups thin line runs whose centers lie
     * within maxBandGap of each other. Groups with at least four lines and enough vertical span
     * become systems. Their boundaries are then set at the midpoints between neighboring systems.
     */
    private fun detectSystemRects(bitmap: Bitmap, scoreRect: PixelRect): List<PixelRect> {
        if (scoreRect.width < 80 || scoreRect.height < 80) return emptyList()
        val scale = minOf(1f, 640f / scoreRect.width)
        val width = max(80, (scoreRect.width * scale).roundToInt())
        val height = max(80, (scoreRect.height * scale).roundToInt())
        // createBitmap can return the input itself when the rectangle covers all of it.
        // recycleIntermediate therefore never recycles the input.
        val crop = Bitmap.createBitmap(bitmap, scoreRect.left, scoreRect.top, scoreRect.width, scoreRect.height)
        val scaled = Bitmap.createScaledBitmap(crop, width, height, true)
        val pixels = IntArray(width * height)
        scaled.getPixels(pixels, 0, width, 0, 0, width, height)
        recycleIntermediate(bitmap, crop, scaled)

        val rowCounts = IntArray(height)
        for (y in 0 until height) {
            val offset = y * width
            var count = 0
            for (x in 0 until width) {
                val pixel = pixels[offset + x]
                val red = pixel shr 16 and 0xff
                val green = pixel shr 8 and 0xff
                val blue = pixel and 0xff
                val highestChannel = maxOf(red, green, blue)
                val lowestChannel = minOf(red, green, blue)
                val colored = highestChannel - lowestChannel > 80 && highestChannel > 115
                val luminance = (red * 77 + green * 150 + blue * 29) shr 8
                if (!colored && luminance < 185) count += 1
            }
            rowCounts[y] = count
        }

        val minRun = max(18, (width * 0.30f).roundToInt())
        val maxLineThickness = max(3, (height * 0.014f).roundToInt())
        val lineRuns = mutableListOf<IntRange>()
        var y = 0
        while (y < height) {
            if (rowCounts[y] < minRun) {
                y += 1
                continue
            }
            val start = y
            while (y + 1 < height && rowCounts[y + 1] >= minRun) y += 1
            if (y - start + 1 <= maxLineThickness) lineRuns += start..y
            y += 1
        }
        // At least four lines are needed for any system.
        if (lineRuns.size < 4) return emptyList()

        // For a scaled height of 800, the gap is 68 px. A larger distance between consecutive line
        // centers starts a new group.
        val maxBandGap = max(20, (height * 0.085f).roundToInt())
        val groups = mutableListOf<MutableList<IntRange>>()
        var current = mutableListOf<IntRange>()
        lineRuns.forEach { run ->
            val center = (run.first + run.last) / 2
            val previousCenter = current.lastOrNull()?.let { (it.first + it.last) / 2 }
            if (previousCenter != null && center - previousCenter > maxBandGap) {
                if (current.size >= 3) groups += current
                current = mutableListOf()
            }
            current += run
        }
        if (current.size >= 3) groups += current
        if (groups.isEmpty()) return emptyList()

        // A system needs four lines spanning at least 3.5% of the height, and at least 12 px.
        val systemGroups = groups.filter { group ->
            val span = group.last().last - group.first().first + 1
            group.size >= 4 && span >= max(12, (height * 0.035f).roundToInt())
        }
        if (systemGroups.isEmpty()) return emptyList()

        val yScale = scoreRect.height / height.toFloat()
        // Rectangles under 10% of scoreRect's height, and under 24 px, are removed at the end.
        return systemGroups.mapIndexed { index, group ->
            val first = group.first().first
            val last = group.last().last
            val previousGroup = systemGroups.getOrNull(index - 1)
            val nextGroup = systemGroups.getOrNull(index + 1)
            // A first system that starts in the top 34% is extended to the top, so whatever lies
            // above it stays in the crop. Otherwise it is padded by 5.5% of the height, at least
            // 14 px.
            val topY = if (index == 0 && first < (height * 0.34f).roundToInt()) {
                0
            } else if (previousGroup == null) {
                max(0, first - max(14, (height * 0.055f).roundToInt()))
            } else {
                // Neighboring systems share the midpoint between their lines as a boundary, so
                // before margins their crops meet without overlapping.
                val previousLast = previousGroup.last().last
                (previousLast + first) / 2
            }
            val bottomY = if (nextGroup == null) {
                // The last system is padded by 7% of the height, at least 18 px, and capped at the
                // bottom.
                min(height, last + max(18, (height * 0.070f).roundToInt()))
            } else {
                val nextFirst = nextGroup.first().first
                (last + nextFirst) / 2
            }
            PixelRect(
                left = scoreRect.left,
                top = scoreRect.top + (topY * yScale).roundToInt(),
                right = scoreRect.right,
                bottom = scoreRect.top + (bottomY * yScale).roundToInt(),
            ).clamp(bitmap.width, bitmap.height)
        }.filter { rect ->
            rect.height >= max(24, (scoreRect.height * 0.10f).roundToInt())
        }
    }

    /**
     * Adds 3.5% of the width (at least 10 px) on each side and 3% of the height (at least 6 px)
     * above and below. This is wider than addSafetyMargin.
     */
    private fun addSystemSafetyMargin(rect: PixelRect, maxWidth: Int, maxHeight: Int): PixelRect {
        val horizontal = max(10, (rect.width * 0.035f).roundToInt())
        val vertical = max(6, (rect.height * 0.030f).roundToInt())
        return PixelRect(
            rect.left - horizontal,
            rect.top - vertical,
            rect.right + horizontal,
            rect.bottom + vertical,
        ).clamp(maxWidth, maxHeight)
    }

    /**
     * Quality is judged on the full signature because scoreQuality counts the dense row bands that
     * staff lines produce. The stored signature has those lines erased.
     */
    private fun analyzePage(bitmap: Bitmap, rect: PixelRect): AnalyzedPage? {
        if (rect.width < 24 || rect.height < 24) return null
        val contentRect = scoreContentRect(bitmap, rect)
        val full = signatureFor(bitmap, contentRect)
        val quality = scoreQuality(full)
        if (quality < 0.20f) return null
        val signature = notationSignature(full)
        return AnalyzedPage(
            rect = contentRect,
            observation = PageObservation(signature, quality),
        )
    }

    /**
     * Only the bottom edge can move: the rectangle is cut just below its last line group that has
     * more than one line. The thresholds here are looser than in staff detection: runs need only
     * 8% of the width, and lines may be 3% of the height thick.
     */
    private fun scoreContentRect(bitmap: Bitmap, rect: PixelRect): PixelRect {
        if (rect.width < 40 || rect.height < 40) return rect
        val scale = minOf(1f, 360f / rect.width)
        val width = max(40, (rect.width * scale).roundToInt())
        val height = max(40, (rect.height * scale).roundToInt())
        val crop = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width, rect.height)
        val scaled = Bitmap.createScaledBitmap(crop, width, height, true)
        val pixels = IntArray(width * height)
        scaled.getPixels(pixels, 0, width, 0, 0, width, height)
        recycleIntermediate(bitmap, crop, scaled)

        val rowCounts = IntArray(height)
        for (y in 0 until height) {
            val offset = y * width
            var count = 0
            for (x in 0 until width) {
                val pixel = pixels[offset + x]
                val red = pixel shr 16 and 0xff
                val green = pixel shr 8 and 0xff
                val blue = pixel and 0xff
                val highestChannel = maxOf(red, green, blue)
                val lowestChannel = minOf(red, green, blue)
                val colored = highestChannel - lowestChannel > 75 && highestChannel > 115
                val luminance = (red * 77 + green * 150 + blue * 29) shr 8
                if (!colored && luminance < 185) count += 1
            }
            rowCounts[y] = count
        }

        val minStaffRun = max(12, (width * 0.08f).roundToInt())
        val maxLineThickness = max(3, (height * 0.03f).roundToInt())
        val lineRuns = mutableListOf<IntRange>()
        var y = 0
        while (y < height) {
            if (rowCounts[y] >= minStaffRun) {
                val start = y
                while (y + 1 < height && rowCounts[y + 1] >= minStaffRun) y += 1
                if (y - start + 1 <= maxLineThickness) lineRuns += start..y
            }
            y += 1
        }
        if (lineRuns.size < 3) return rect

        // Group nearby line runs into systems; groups with a single line are dropped.
        val maxSystemGap = max(7, (height * 0.07f).roundToInt())
        val systemGroups = mutableListOf<MutableList<IntRange>>()
        var current = mutableListOf<IntRange>()
        lineRuns.forEach { run ->
            val center = (run.first + run.last) / 2
            val previousCenter = current.lastOrNull()?.let { (it.first + it.last) / 2 }
            if (previousCenter != null && center - previousCenter > maxSystemGap) {
                systemGroups += current
                current = mutableListOf()
            }
            current += run
        }
        if (current.isNotEmpty()) systemGroups += current
        // Lines from single-line groups are discarded, and at least three remaining lines are
        // required.
        val multiLineRuns = systemGroups.filter { it.size >= 2 }.flatten()
        if (multiLineRuns.size < 3) return rect

        // With a height of 500 and a last line at row 300, the margin is 43, so the bottom is 343.
        // That is above 90, so the rectangle is cut there after scaling back.
        val margin = max(18, (height * 0.085f).roundToInt())
        val bottom = min(height, multiLineRuns.last().last + margin).toFloat()
        // Liegt das Ende zu weit oben, bleibt der ganze Bereich erhalten.
        if (bottom <= height * 0.18f) return rect
        val yScale = rect.height / height.toFloat()
        return PixelRect(
            left = rect.left,
            top = rect.top,
            right = rect.right,
            bottom = rect.top + (bottom * yScale).roundToInt(),
        ).clamp(bitmap.width, bitmap.height)
    }

    /**
     * Any rectangle is stretched to 160x120 regardless of its aspect ratio, so signatures can be
     * compared cell by cell. Its ink threshold of 205 is looser than the 185 used to find lines.
     */
    private fun signatureFor(bitmap: Bitmap, rect: PixelRect): BinarySignature {
        val crop = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width, rect.height)
        val scaled = Bitmap.createScaledBitmap(crop, SIGNATURE_WIDTH, SIGNATURE_HEIGHT, true)
        val pixels = IntArray(SIGNATURE_WIDTH * SIGNATURE_HEIGHT)
        scaled.getPixels(pixels, 0, SIGNATURE_WIDTH, 0, 0, SIGNATURE_WIDTH, SIGNATURE_HEIGHT)
        recycleIntermediate(bitmap, crop, scaled)
        val bits = ByteArray(pixels.size)
        for (index in pixels.indices) {
            val pixel = pixels[index]
            val red = pixel shr 16 and 0xff
            val green = pixel shr 8 and 0xff
            val blue = pixel and 0xff
            val highestChannel = maxOf(red, green, blue)
            val lowestChannel = minOf(red, green, blue)
            val saturation = highestChannel - lowestChannel
            val luminance = (red * 77 + green * 150 + blue * 29) shr 8
            val darkEnough = luminance < 205
            val coloredNotationLine = saturation > 75 && highestChannel > 115
            bits[index] = if (darkEnough && !coloredNotationLine) 1 else 0
        }
        return BinarySignature(SIGNATURE_WIDTH, SIGNATURE_HEIGHT, bits)
    }

    /**
     * Rows with at least 34% of their cells set count as staff lines, which is 54 cells at width
     * 160. Those rows are cleared together with the row above and the row below. If fewer than 77
     * set cells would remain, the unchanged signature is returned instead.
     */
    private fun notationSignature(full: BinarySignature): BinarySignature {
        val bits = full.bits.copyOf()
        val denseRows = BooleanArray(full.height)
        for (y in 0 until full.height) {
            val offset = y * full.width
            var count = 0
            for (x in 0 until full.width) if (bits[offset + x] != 0.toByte()) count += 1
            if (count >= max(12, (full.width * 0.34f).roundToInt())) denseRows[y] = true
        }
        for (y in denseRows.indices) {
            if (!denseRows[y]) continue
            val from = max(0, y - 1)
            val toInclusive = min(full.height - 1, y + 1)
            for (rowIndex in from..toInclusive) {
                val offset = rowIndex * full.width
                for (x in 0 until full.width) bits[offset + x] = 0
            }
        }
        var foreground = 0
        for (bit in bits) if (bit != 0.toByte()) foreground += 1
        val minimumForeground = max(24, (full.width * full.height * 0.004f).roundToInt())
        return if (foreground < minimumForeground) full else {
            BinarySignature(full.width, full.height, bits)
        }
    }

    /**
     * Density must lie between 1% and 48%, or the result is 0. Bands are runs of rows with at
     * least 15% of the width set, and eight or more bands score fully. Density scores fully
     * between 2.5% and 28% and falls to 0 at 48%. For example, 4 bands at 10% density give 0.5 ×
     * 0.72 + 0.28 = 0.64.
     */
    private fun scoreQuality(signature: BinarySignature): Float {
        val rowCounts = IntArray(signature.height)
        var foreground = 0
        for (y in 0 until signature.height) {
            val offset = y * signature.width
            var count = 0
            for (x in 0 until signature.width) if (signature.bits[offset + x] != 0.toByte()) count += 1
            rowCounts[y] = count
            foreground += count
        }
        val density = foreground.toFloat() / (signature.width * signature.height)
        if (density !in 0.010f..0.48f) return 0f
        val rowThreshold = max(8, (signature.width * 0.15f).roundToInt())
        val rows = BooleanArray(signature.height) { rowCounts[it] >= rowThreshold }
        var bands = 0
        var y = 0
        while (y < rows.size) {
            if (!rows[y]) {
                y += 1
                continue
            }
            bands += 1
            while (y < rows.size && rows[y]) y += 1
        }
        val bandScore = (bands / 8f).coerceIn(0f, 1f)
        val densityScore = if (density < 0.025f) {
            density / 0.025f
        } else if (density <= 0.28f) {
            1f
        } else {
            ((0.48f - density) / 0.20f).coerceIn(0f, 1f)
        }
        return bandScore * 0.72f + densityScore * 0.28f
    }

    /**
     * The longest side is scaled to 480 px. Bright, low-spread pixels are marked as paper, and
     * four-connected paper regions are flood-filled. Each region is scored by its screen coverage
     * times how fully it fills its bounding box.
     */
    private fun detectPages(bitmap: Bitmap): List<PixelRect> {
        val scale = minOf(1f, 480f / maxOf(bitmap.width, bitmap.height))
        val width = max(1, (bitmap.width * scale).roundToInt())
        val height = max(1, (bitmap.height * scale).roundToInt())
        val scaled = if (width == bitmap.width && height == bitmap.height) {
            bitmap
        } else {
            Bitmap.createScaledBitmap(bitmap, width, height, true)
        }
        val pixels = IntArray(width * height)
        scaled.getPixels(pixels, 0, width, 0, 0, width, height)
        if (scaled !== bitmap) scaled.recycle()

        val paper = BooleanArray(pixels.size) { index ->
            val pixel = pixels[index]
            val red = pixel shr 16 and 0xff
            val green = pixel shr 8 and 0xff
            val blue = pixel and 0xff
            val highest = maxOf(red, green, blue)
            val lowest = minOf(red, green, blue)
            val luminance = (red * 77 + green * 150 + blue * 29) shr 8
            luminance > 145 && highest - lowest < 105
        }

        val visited = BooleanArray(paper.size)
        // Each pixel is marked visited before it is pushed, so it is pushed at most once and this
        // stack cannot overflow.
        val stack = IntArray(paper.size)
        val candidates = mutableListOf<Pair<Float, PixelRect>>()
        val imageArea = width * height

        for (start in paper.indices) {
            if (!paper[start] || visited[start]) continue
            var top = 0
            visited[start] = true; stack[top++] = start
            var left = start % width; var right = left
            var topY = start / width; var bottomY = topY
            var componentArea = 0

            while (top > 0) {
                val current = stack[--top]
                val x = current % width; val y = current / width
                componentArea += 1
                if (x < left) left = x
                if (x > right) right = x
                if (y < topY) topY = y
                if (y > bottomY) bottomY = y

                if (x > 0) {
                    val neighbor = current - 1
                    if (paper[neighbor] && !visited[neighbor]) { visited[neighbor] = true; stack[top++] = neighbor }
                }
                if (x + 1 < width) {
                    val neighbor = current + 1
                    if (paper[neighbor] && !visited[neighbor]) { visited[neighbor] = true; stack[top++] = neighbor }
                }
                if (y > 0) {
                    val neighbor = current - width
                    if (paper[neighbor] && !visited[neighbor]) { visited[neighbor] = true; stack[top++] = neighbor }
                }
                if (y + 1 < height) {
                    val neighbor = current + width
                    if (paper[neighbor] && !visited[neighbor]) { visited[neighbor] = true; stack[top++] = neighbor }
                }
            }

            // Right and bottom are exclusive, hence the plus one.
            val rect = PixelRect(left, topY, right + 1, bottomY + 1)
            val screenCoverage = rect.area.toFloat() / imageArea
            val boundingFill = componentArea.toFloat() / rect.area.coerceAtLeast(1)
            val aspect = rect.width.toFloat() / rect.height.coerceAtLeast(1)
            // Helle Fläche, groß genug, ausreichend gefüllt und mit passendem Seitenverhältnis.
            val plausiblePage = screenCoverage >= 0.055f &&
                rect.width >= width * 0.14f &&
                rect.height >= height * 0.28f &&
                boundingFill >= 0.42f &&
                aspect in 0.30f..2.20f
            if (plausiblePage) candidates += (screenCoverage * boundingFill) to rect
        }

        val accepted = mutableListOf<PixelRect>()
        // Candidates are taken greedily from the highest score down, up to three. A candidate is
        // skipped if it overlaps an accepted one by more than 70% of the smaller area.
        candidates.sortedByDescending { it.first }.forEach { (_, rect) ->
            if (accepted.size >= 3) return@forEach
            val overlapsExisting = accepted.any { existing -> overlapRatio(rect, existing) > 0.70f }
            if (!overlapsExisting) accepted += rect
        }
        // With no plausible page, the fallback is the box around all pixels that are not
        // near-black.
        val selectedRects = if (accepted.isEmpty()) {
            listOf(trimDarkBorder(pixels, width, height))
        } else {
            val portrait = accepted.filter { it.width.toFloat() / it.height.coerceAtLeast(1) < 1.10f }
            // If three were accepted and at least two are portrait-shaped (width under 1.10 times
            // the height), the two best portrait ones are kept. Otherwise the two best overall are
            // kept.
            if (accepted.size > 2 && portrait.size >= 2) portrait.take(2) else accepted.take(2)
        }
        // The final list is ordered by left edge, then by top.
        return selectedRects
            .filter { it.width > 8 && it.height > 8 }
            .map { rect ->
                // Koordinaten vom verkleinerten Bild auf das Originalbild zurückrechnen.
                val sx = bitmap.width.toFloat() / width
                val sy = bitmap.height.toFloat() / height
                addSafetyMargin(
                    PixelRect(
                        (rect.left * sx).roundToInt(),
                        (rect.top * sy).roundToInt(),
                        (rect.right * sx).roundToInt(),
                        (rect.bottom * sy).roundToInt(),
                    ).clamp(bitmap.width, bitmap.height),
                    bitmap.width,
                    bitmap.height,
                )
            }
            .sortedWith(compareBy<PixelRect> { it.left }.thenBy { it.top })
    }

    /**
     * Pixels with luminance over 24 are kept. If fewer than 15% of pixels qualify, or the box is
     * degenerate, the whole image is returned.
     */
    private fun trimDarkBorder(pixels: IntArray, width: Int, height: Int): PixelRect {
        var left = width; var top = height; var right = -1; var bottom = -1; var samples = 0
        for (y in 0 until height) for (x in 0 until width) {
            val pixel = pixels[y * width + x]
            val luminance = ((pixel shr 16 and 0xff) * 77 + (pixel shr 8 and 0xff) * 150 + (pixel and 0xff) * 29) shr 8
            if (luminance > 24) {
                samples += 1
                if (x < left) left = x
                if (x > right) right = x
                if (y < top) top = y
                if (y > bottom) bottom = y
            }
        }
        return if (samples < width * height * 0.15f || right <= left || bottom <= top) {
            PixelRect(0, 0, width, height)
        } else {
            PixelRect(left, top, right + 1, bottom + 1)
        }
    }

    /**
     * Adds 1.8% of the width and 1.2% of the height, at least 4 px each.
     */
    private fun addSafetyMargin(rect: PixelRect, maxWidth: Int, maxHeight: Int): PixelRect {
        val horizontal = max(4, (rect.width * 0.018f).roundToInt())
        val vertical = max(4, (rect.height * 0.012f).roundToInt())
        return PixelRect(
            rect.left - horizontal,
            rect.top - vertical,
            rect.right + horizontal,
            rect.bottom + vertical,
        ).clamp(maxWidth, maxHeight)
    }

    /**
     * The crop is not recycled twice when createScaledBitmap returned the crop itself, which
     * happens when sizes already match.
     */
    private fun recycleIntermediate(source: Bitmap, crop: Bitmap, scaled: Bitmap) {
        if (scaled !== source && !scaled.isRecycled) scaled.recycle()
        if (crop !== source && crop !== scaled && !crop.isRecycled) crop.recycle()
    }

    /**
     * Guarantees the result is a different object from the source, so recycling it cannot recycle
     * the source. A full-size rectangle therefore falls back to an immutable copy.
     */
    private fun ownedCrop(source: Bitmap, rect: PixelRect): Bitmap {
        val view = Bitmap.createBitmap(source, rect.left, rect.top, rect.width, rect.height)
        return if (view !== source) view else {
            source.copy(Bitmap.Config.ARGB_8888, false)
                ?: error("Notenbild konnte nicht kopiert werden.")
        }
    }

    /**
     * The intersection is divided by the smaller area, so a rectangle nested inside a much larger
     * one gives 1.0.
     */
    private fun overlapRatio(first: PixelRect, second: PixelRect): Float {
        val left = maxOf(first.left, second.left)
        val top = maxOf(first.top, second.top)
        val right = minOf(first.right, second.right)
        val bottom = minOf(first.bottom, second.bottom)
        val overlap = max(0, right - left) * max(0, bottom - top)
        return overlap.toFloat() / minOf(first.area, second.area).coerceAtLeast(1)
    }

    /**
     * Columns are counted by their strongly saturated pixels (spread over 105, brightest channel
     * over 95). A column qualifies at 30% of the height, at least 8 pixels. A cursor is reported
     * when a run of qualifying columns is at most 2.5% of the width wide, which is 11 columns at
     * width 420.
     */
    private fun hasPlaybackCursor(bitmap: Bitmap): Boolean {
        val scale = minOf(1f, 420f / maxOf(bitmap.width, bitmap.height))
        val width = max(1, (bitmap.width * scale).roundToInt())
        val height = max(1, (bitmap.height * scale).roundToInt())
        val scaled = if (width == bitmap.width && height == bitmap.height) bitmap else {
            Bitmap.createScaledBitmap(bitmap, width, height, true)
        }
        val pixels = IntArray(width * height)
        scaled.getPixels(pixels, 0, width, 0, 0, width, height)
        if (scaled !== bitmap) scaled.recycle()
        val columnCounts = IntArray(width)
        for (y in 0 until height) {
            val offset = y * width
            for (x in 0 until width) {
                val pixel = pixels[offset + x]
                val red = pixel shr 16 and 0xff; val green = pixel shr 8 and 0xff; val blue = pixel and 0xff
                val saturated = maxOf(red, green, blue) - minOf(red, green, blue) > 105 && maxOf(red, green, blue) > 95
                if (saturated) columnCounts[x] += 1
            }
        }
        val minimum = max(8, (height * 0.30f).roundToInt())
        // A run counts once it ends, so a wide saturated area (a sidebar, a banner) is no cursor.
        val widest = max(2, (width * 0.025f).roundToInt())
        var currentRun = 0
        for (count in columnCounts) {
            if (count >= minimum) {
                currentRun += 1
            } else {
                if (currentRun in 1..widest) return true
                currentRun = 0
            }
        }
        // Handles a qualifying run that reaches the right edge.
        return currentRun in 1..widest
    }

    private companion object {
        /**
         * Each signature therefore has 19200 cells.
         */
        const val SIGNATURE_WIDTH = 160
        const val SIGNATURE_HEIGHT = 120
    }
}
