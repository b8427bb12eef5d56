/*
 * Holds a fixed, ordered list of six countries, each a two-letter code paired with a display name.
 */
package com.selvivia.forcescore.tournaments.models

/**
 * Curated short-list of quick-pick countries.
 */
object TournamentQuickCountries {
    /**
     * The codes use the same uppercase two-letter form as the coordinate table's keys.
     */
    val entries: List<TournamentQuickCountry> = listOf(
        TournamentQuickCountry("US", "United States"),
        TournamentQuickCountry("GB", "United Kingdom"),
        TournamentQuickCountry("AU", "Australia"),
        TournamentQuickCountry("CA", "Canada"),
        TournamentQuickCountry("DE", "Germany"),
        TournamentQuickCountry("FR", "France"),
    )
}
