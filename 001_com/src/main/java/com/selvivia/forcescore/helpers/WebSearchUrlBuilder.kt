/*
 * Turns a unit name and game system into a search URL for one of several lookup sites, or null
 * when the name cannot be encoded. buildUrl encodes the name once through urlEncode and then
 * branches on the search type. Two branches also encode the game system's display name as a second
 * search term. The last branch hands the already-encoded name to buildWahapediaUrl, which picks a
 * per-edition search page.
 */
package com.selvivia.forcescore.helpers

import com.selvivia.forcesmodels.GameSystem

/**
 * URL construction for the various search/lookup engines.
 */
object WebSearchUrlBuilder {
    /**
     * Build a search URL for [searchType] looking up [unitName] under the
     * rules of [gameSystem].
     *
     * Returns null if URL encoding fails.
     */
    fun buildUrl(
        searchType: WebSearchType,
        unitName: String,
        gameSystem: GameSystem
    ): String? {
        // A failed name encoding short-circuits the whole method, so no search type gets a URL.
        val encodedName = urlEncode(unitName) ?: return null

        // The `when` is used as an expression over the enum, so it must cover every WebSearchType
        // and a new value needs a branch here.
        return when (searchType) {
            WebSearchType.DEFAULT -> {
                // Unlike the name, a failed game-system encoding is tolerated and the URL falls
                // back to the name alone, e.g. "Space Marine" gives q=Space+Marine.
                val encodedGameSystem = urlEncode(gameSystem.displayName)
                if (encodedGameSystem != null) "https://www.google.com/search?q=$encodedName+$encodedGameSystem"
                else "https://www.google.com/search?q=$encodedName"
            }

            // This target ignores the game system entirely.
            WebSearchType.X_PLANET_GAMES ->
                "https://www.xplanetgames.com/search?q=$encodedName"

            // This branch uses the same fallback as the default branch, with tbm=isch added to the
            // query.
            WebSearchType.IMAGE_SEARCH -> {
                val encodedGameSystem = urlEncode(gameSystem.displayName)
                if (encodedGameSystem != null) "https://www.google.com/search?tbm=isch&q=$encodedName+$encodedGameSystem"
                else "https://www.google.com/search?tbm=isch&q=$encodedName"
            }

            WebSearchType.GAMES_WORKSHOP ->
                "https://www.warhammer.com/en-US/plp?search=$encodedName"

            // The name passed on here is already encoded, so it must not be encoded a second time.
            WebSearchType.WAHAPEDIA -> buildWahapediaUrl(encodedName, gameSystem)
        }
    }

    private fun buildWahapediaUrl(encodedName: String, gameSystem: GameSystem): String {
        // Any game system without its own branch lands in the else case, a site-restricted general
        // search.
        return when (gameSystem) {
            GameSystem.warhammer40k9thEdition ->
                "https://wahapedia.ru/wh40k9ed/search.html?searchid=2422253&text=$encodedName&web=0"

            GameSystem.warhammer40k10thEdition ->
                "https://wahapedia.ru/wh40k10ed/search.html?searchid=2422253&text=$encodedName&web=0"

            GameSystem.warhammer40k11thEdition ->
                "https://wahapedia.ru/wh40k11ed/search.html?searchid=2422253&text=$encodedName&web=0"

            GameSystem.warhammerAgeOfSigmar ->
                "https://wahapedia.ru/aos3/search.html?searchid=2484164&text=$encodedName&web=0"

            GameSystem.warhammerAgeOfSigmar4thEdition ->
                "https://wahapedia.ru/aos4/search.html?searchid=2484164&text=$encodedName&web=0"

            GameSystem.killTeam2ndEdition ->
                "https://wahapedia.ru/kill-team2/search.html?searchid=2505564&text=$encodedName&web=0"

            GameSystem.killTeam3rdEdition ->
                "https://wahapedia.ru/kill-team3/search.html?searchid=2505564&text=$encodedName&web=0"

            else ->
                "https://google.com/search?btnI=1&q=site:wahapedia.ru+$encodedName"
        }
    }

    /**
     * Percent-encode [input] for a URL query string. Letters, digits, and
     * `- _ . ~` pass through per RFC 3986. Spaces become `+` (form style).
     * Everything else gets `%XX`-encoded byte by byte.
     */
    private fun urlEncode(input: String): String? {
        // Any exception thrown while building the string is turned into null, which buildUrl
        // treats as failure.
        return try {
            buildString {
                for (char in input) {
                    when {
                        // isLetterOrDigit is Unicode-aware, so non-ASCII letters are appended
                        // as-is.
                        char.isLetterOrDigit() -> append(char)
                        char == ' ' -> append('+')
                        char == '-' || char == '_' || char == '.' || char == '~' -> append(char)
                        else -> {
                            // encodeToByteArray produces UTF-8, so a character may yield several
                            // %XX groups.
                            val bytes = char.toString().encodeToByteArray()
                            for (byte in bytes) {
                                append('%')
                                // and(0xFF) maps signed bytes to 0..255 so no minus sign appears,
                                // and padStart keeps two digits, e.g. newline 10 becomes "a", then
                                // "A", then "%0A".
                                append(byte.toInt().and(0xFF).toString(16).uppercase().padStart(2, '0'))
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            null
        }
    }
}
