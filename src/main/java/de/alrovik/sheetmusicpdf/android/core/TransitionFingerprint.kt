package de.alrovik.sheetmusicpdf.android.core

/** Rohfingerprint eines Seitenbildes für die Erkennung von Übergängen. */
internal data class TransitionFingerprint(
    val luma: FloatArray,
    val ink: FloatArray,
    val rank: BooleanArray,
)
