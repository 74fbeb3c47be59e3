/*
 * Renders a clickable rounded card, with an icon above a title, that shrinks slightly while
 * pressed and springs back on release. The card reads its press state from the same interaction
 * source it hands to clickable. That state drives an animated scale, which is applied through a
 * graphics layer.
 */
package de.alrovik.sheetmusicpdf.android.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import de.alrovik.sheetmusicpdf.android.ui.theme.ink

@Composable
fun BouncyActionCard(
    title: String,
    icon: ImageVector,
    background: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Remembering the source keeps the same instance across recompositions, so an ongoing press is
    // not lost.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // The target is 0.965 while pressed and 1 otherwise. A damping ratio below 1 lets the spring
    // overshoot slightly before settling.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.965f else 1f,
        animationSpec = spring(dampingRatio = 0.58f, stiffness = 500f),
        label = "action-card-scale",
    )

    // Scaling comes first, so the clip, background and content shrink together. Clickable comes
    // before padding, so the padded area also responds to taps. With no indication, the scale is
    // the only press feedback.
    Column(
        modifier = modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(RoundedCornerShape(30.dp))
            .background(background)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Icon(icon, contentDescription = null, tint = ink)
        Spacer(Modifier.height(22.dp))
        Text(title, color = ink, style = MaterialTheme.typography.titleLarge)
    }
}
