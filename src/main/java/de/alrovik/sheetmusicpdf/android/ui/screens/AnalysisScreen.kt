/*
 * Shows a full-screen progress view for a running analysis: a title, a thumbnail, a progress bar,
 * a percentage and a sentence for the current stage, plus a cancel button. Everything is driven by
 * the parameters, and the screen keeps no state of its own apart from the animation. One
 * spring-animated fraction feeds the thumbnail's color, the bar width and the percentage, so all
 * three move together. A non-null error switches the screen to an error layout: the bar is hidden,
 * the thumbnail goes grey, the error text replaces the stage sentence, and the back callback
 * replaces cancel.
 */
package de.alrovik.sheetmusicpdf.android.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import de.alrovik.sheetmusicpdf.android.core.AnalysisProgress
import de.alrovik.sheetmusicpdf.android.core.AnalysisStage
import de.alrovik.sheetmusicpdf.android.ui.components.AnimatedBackdrop
import de.alrovik.sheetmusicpdf.android.ui.theme.cream
import de.alrovik.sheetmusicpdf.android.ui.theme.ink
import de.alrovik.sheetmusicpdf.android.ui.theme.lavender
import de.alrovik.sheetmusicpdf.android.ui.theme.mutedInk
import de.alrovik.sheetmusicpdf.android.ui.theme.violet

import kotlin.math.roundToInt

@Composable
fun AnalysisScreen(
    title: String,
    thumbnailUrl: String?,
    progress: AnalysisProgress?,
    error: String?,
    onCancel: () -> Unit,
    onBack: () -> Unit,
) {
    // A missing progress counts as zero, and out-of-range values are clamped, so 1.3 becomes 1 and
    // -0.2 becomes 0.
    val targetFraction = progress?.fraction?.coerceIn(0f, 1f) ?: 0f
    // The spring smooths jumps between progress updates. A damping ratio below 1 lets the value
    // briefly pass its target before settling.
    val animatedFraction by animateFloatAsState(
        targetValue = targetFraction,
        animationSpec = spring(
            dampingRatio = 0.88f,
            stiffness = 190f,
        ),
        label = "analysis-progress",
    )
    Box(
        Modifier
            .fillMaxSize()
            .background(cream),
    ) {
        // The backdrop is drawn first, so the column below is laid out on top of it.
        AnimatedBackdrop()
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 30.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                color = ink,
                maxLines = 2,
            )
            Spacer(Modifier.height(26.dp))
            // In the error state a fraction of 0 is passed, which turns the thumbnail fully
            // greyscale.
            RevealThumbnail(
                model = thumbnailUrl,
                fraction = if (error == null) animatedFraction else 0f,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(14.dp))
            if (error == null) {
                AnalysisProgressBar(
                    fraction = animatedFraction,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The gap is wider when there is no progress bar, which partly fills the space the bar
            // leaves.
            Spacer(Modifier.height(if (error == null) 10.dp else 18.dp))
            Text(
                text = if (error == null) "${(animatedFraction * 100f).roundToInt()} %" else "Analyse abgebrochen",
                style = MaterialTheme.typography.titleMedium,
                color = if (error == null) violet else MaterialTheme.colorScheme.error,
            )
            Spacer(Modifier.height(8.dp))
            // The content animates whenever the shown string changes, whether that is a new stage
            // sentence or the switch to the error message.
            AnimatedContent(
                targetState = if (error == null) musicianStageLabel(progress?.stage) else error,
                label = "analysis-label",
            ) { label ->
                Text(
                    text = label,
                    style = MaterialTheme.typography.bodyLarge,
                    color = if (error == null) mutedInk else MaterialTheme.colorScheme.error,
                )
            }
            Spacer(Modifier.height(18.dp))
            // Exactly one button is shown: cancel while running and back after an error.
            if (error == null) {
                TextButton(onClick = onCancel) { Text("Abbrechen") }
            } else {
                TextButton(onClick = onBack) { Text("Zurück") }
            }
        }
    }
}

@Composable
private fun RevealThumbnail(
    model: String?,
    fraction: Float,
    modifier: Modifier = Modifier,
) {
    // The thumbnail starts greyscale and gains color as the analysis progresses.
    val saturation = fraction.coerceIn(0f, 1f)
    // A saturation of 0 produces greyscale and 1 keeps the original colors, so a fraction of 0.5
    // shows the image half-saturated.
    val colorFilter = ColorFilter.colorMatrix(
        ColorMatrix().apply { setToSaturation(saturation) },
    )
    Box(
        modifier
            .clip(RoundedCornerShape(28.dp))
            .background(lavender)
            .height(220.dp),
    ) {
        // A null or blank URL skips image loading and shows a music-note placeholder on the
        // lavender box instead.
        if (!model.isNullOrBlank()) {
            AsyncImage(
                model = model,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                colorFilter = colorFilter,
            )
        } else {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Icon(Icons.Rounded.MusicNote, contentDescription = null, tint = mutedInk)
            }
        }
    }
}

@Composable
private fun AnalysisProgressBar(
    fraction: Float,
    modifier: Modifier = Modifier,
) {
    // BoxWithConstraints supplies the track's maxWidth, which the fill width is computed from.
    BoxWithConstraints(
        modifier
            .height(10.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(ink.copy(alpha = 0.14f)),
    ) {
        // The fill is maxWidth times the clamped fraction. For example, a 300 dp track at 0.5 gets
        // a 150 dp fill.
        Box(
            Modifier
                .width(maxWidth * fraction.coerceIn(0f, 1f))
                .fillMaxHeight()
                .clip(RoundedCornerShape(999.dp))
                .background(violet),
        )
    }
}

/**
 * Maps each stage to a German first-person sentence. A null stage, as before the first progress
 * update, reads the same as Preparing.
 */
private fun musicianStageLabel(stage: AnalysisStage?): String = when (stage) {
    AnalysisStage.Preparing -> "Ich bereite das Video vor."
    AnalysisStage.ReadingVideo -> "Ich gehe das Stück durch."
    AnalysisStage.FindingScore -> "Ich sammle die Notenseiten."
    AnalysisStage.Reconstructing -> "Ich ordne die Seiten und Stimmen."
    AnalysisStage.Checking -> "Ich prüfe, ob etwas fehlt."
    AnalysisStage.CreatingPdf -> "Ich mache das PDF fertig."
    null -> "Ich bereite das Video vor."
}
