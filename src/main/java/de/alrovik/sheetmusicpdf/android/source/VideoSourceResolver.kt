/*
 * Contract for turning a VideoSource into a VideoDescriptor through a suspending call.
 */
package de.alrovik.sheetmusicpdf.android.source

import de.alrovik.sheetmusicpdf.android.core.VideoDescriptor
import de.alrovik.sheetmusicpdf.android.core.VideoSource

interface VideoSourceResolver {
    suspend fun resolve(source: VideoSource): VideoDescriptor
}
