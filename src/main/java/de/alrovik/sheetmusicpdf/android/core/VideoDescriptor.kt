package de.alrovik.sheetmusicpdf.android.core

/** Beschreibt ein ausgewähltes Video mit optionalen Metadaten und gewähltem Stream. */
data class VideoDescriptor(
    val title: String,
    val source: VideoSource,
    val thumbnailUrl: String? = null,
    val durationSeconds: Long? = null,
    val selectedStream: ResolvedStream? = null,
)
