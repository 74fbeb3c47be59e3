// Stand-in for NewPipe Extractor's localization types (see stubs/newpipe/.../NewPipe.kt).
package org.schabi.newpipe.extractor.localization

class Localization(val languageCode: String, val countryCode: String?) {
    /** For example "de-DE", or "de" without a country; sent as Accept-Language. */
    val localizationCode: String
        get() = if (countryCode.isNullOrBlank()) languageCode else "$languageCode-$countryCode"
}

class ContentCountry(val countryCode: String)
