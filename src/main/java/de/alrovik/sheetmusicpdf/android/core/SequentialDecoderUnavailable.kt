/*
 * Unchecked exception that carries a message and an optional underlying cause.
 */
package de.alrovik.sheetmusicpdf.android.core

class SequentialDecoderUnavailable(
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
