/*
 * Holds two fixed German button labels as composable lambdas, created once in the object and
 * reused wherever a row-scoped slot needs them.
 */
package de.alrovik.sheetmusicpdf.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button labels used by the analysis screen.
 */
internal object ComposableSingletonsAnalysisScreen {
    /**
     * The RowScope receiver matches the type of Material3 button content slots; the label itself
     * does not use the scope.
     */
    val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Abbrechen")
    }
    val backButtonContent: @Composable RowScope.() -> Unit = {
        Text("Zurück")
    }
}
