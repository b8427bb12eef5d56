/*
 * Pairs a two-letter country code with its display name as an immutable value.
 */
package com.selvivia.forcescore.tournaments.models

data class TournamentQuickCountry(
    val code: String,
    val displayName: String,
)
