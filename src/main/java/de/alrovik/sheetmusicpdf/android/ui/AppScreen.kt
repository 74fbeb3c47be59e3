/*
 * Names the app's three screens as singleton objects of one sealed type.
 */
package de.alrovik.sheetmusicpdf.android.ui

sealed interface AppScreen {
    data object Home : AppScreen
    data object Analysis : AppScreen
    data object Result : AppScreen
}
