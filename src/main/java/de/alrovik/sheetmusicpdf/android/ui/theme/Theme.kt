/*
 * Defines the app's colour palette and a light Material 3 colour scheme built from it.
 */
package de.alrovik.sheetmusicpdf.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Light washes for backgrounds and cards, dark ink for text, saturated accents.
val cream = Color(0xFFFFF8EE)
val ink = Color(0xFF1E1B2E)
val mutedInk = Color(0xFF6B6680)
val violet = Color(0xFF6D4AFF)
val lavender = Color(0xFFE9E3FF)
val coral = Color(0xFFFF6B5B)
val mint = Color(0xFF2BB58A)
val sun = Color(0xFFFFB627)
val rose = Color(0xFFFFE1E4)
val mintWash = Color(0xFFDDF6EC)
val sunWash = Color(0xFFFFF1CF)

@Composable
fun SheetMusicTheme(content: @Composable () -> Unit) {
    // Only these seven roles are set, and every other role keeps the lightColorScheme default.
    // Palette colours are also imported directly, as PrimaryPillButton does with violet.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = violet,
            onPrimary = Color.White,
            secondary = coral,
            background = cream,
            onBackground = ink,
            surface = Color.White,
            onSurface = ink,
        ),
        content = content,
    )
}
