/*
 * Draws four large, faint theme-coloured circles behind other content and keeps shifting them
 * sideways. One infinite transition produces a single offset that every circle's horizontal
 * position shares. Two circles add it and two subtract it, so the pairs drift in opposite
 * directions. Circle radii scale with the canvas's shorter side, so they keep their proportions in
 * portrait or landscape.
 */
package de.alrovik.sheetmusicpdf.android.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import de.alrovik.sheetmusicpdf.android.ui.theme.coral
import de.alrovik.sheetmusicpdf.android.ui.theme.mint
import de.alrovik.sheetmusicpdf.android.ui.theme.sun
import de.alrovik.sheetmusicpdf.android.ui.theme.violet

@Composable
fun AnimatedBackdrop(modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "ambient-backdrop")
    // The offset runs from -0.018 to 0.018 over 7000 ms, then reverses. On a 1000 px wide canvas,
    // a circle therefore moves at most 18 px either side of its base position, or 36 px end to
    // end.
    val drift by transition.animateFloat(
        initialValue = -0.018f,
        targetValue = 0.018f,
        animationSpec = infiniteRepeatable(
            animation = tween(7000),
            repeatMode = RepeatMode.Reverse
        ),
        label = "ambient-drift"
    )
    Canvas(modifier.fillMaxSize()) {
        val shortest = size.minDimension
        drawCircle(
            color = violet.copy(alpha = 0.08f),
            radius = shortest * 0.28f,
            center = Offset(size.width * (0.94f + drift), size.height * 0.10f)
        )
        drawCircle(
            color = coral.copy(alpha = 0.08f),
            radius = shortest * 0.18f,
            center = Offset(size.width * (0.08f - drift), size.height * 0.34f)
        )
        drawCircle(
            color = mint.copy(alpha = 0.07f),
            radius = shortest * 0.22f,
            center = Offset(size.width * (0.92f - drift), size.height * 0.73f)
        )
        drawCircle(
            color = sun.copy(alpha = 0.08f),
            radius = shortest * 0.16f,
            center = Offset(size.width * (0.14f + drift), size.height * 0.92f)
        )
    }
}
