/*
 * Lists the game systems, each with the key and edition strings that match API data, a display
 * label and its top-level selection field names. Companion lookups map an API key or a meta name
 * back to an entry and return null when nothing matches.
 */
package com.selvivia.forcescore.tournaments.models

/**
 * Supported tournament game systems.
 * Each system has its own top-level selection fields.
 */
enum class TournamentGameSystem(
    val apiKey: String,
    val apiEdition: String?,
    val displayName: String,
    val topSelectionFields: List<String>,
) {
    WARHAMMER_40K(
        apiKey = "40k",
        apiEdition = "11th",
        displayName = "Warhammer 40k",
        topSelectionFields = listOf("Detachment"),
    ),
    AGE_OF_SIGMAR(
        apiKey = "aos",
        apiEdition = null,
        displayName = "Age of Sigmar",
        topSelectionFields = listOf("Spell Lore", "Prayer Lore", "Manifestation Lore"),
    );

    companion object {
        /**
         * Compares exactly and with case, so "40K" or a null key gives null.
         */
        fun forApiKey(apiKey: String?): TournamentGameSystem? =
            entries.firstOrNull { it.apiKey == apiKey }

        fun forMetaName(metaGameSystemName: String?): TournamentGameSystem? {
            // A null name returns null at once; otherwise the name is lowercased, so
            // "Warhammer40K10" matches the first prefix below.
            val name = metaGameSystemName?.lowercase() ?: return null
            return when {
                name.startsWith("warhammer40k") -> WARHAMMER_40K
                name.startsWith("warhammerageofsigmar") -> AGE_OF_SIGMAR
                else -> null
            }
        }
    }
}
