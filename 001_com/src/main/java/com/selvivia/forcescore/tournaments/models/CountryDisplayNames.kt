package com.selvivia.forcescore.tournaments.models

import java.util.Locale

/**
 * English country names for two-letter region codes.
 */
object CountryDisplayNames {
    /** Null when the code is not a known ISO country. */
    fun englishNameFor(code: String): String? {
        val upper = code.uppercase()
        if (upper !in Locale.getISOCountries()) return null
        return Locale("", upper).getDisplayCountry(Locale.ENGLISH).takeIf { it.isNotBlank() }
    }
}
