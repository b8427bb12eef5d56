/*
 * Holds display details for a game system, and tint returns colourHex unchanged.
 */
package com.selvivia.forcesmodels

data class GameSystemInfo(val colourHex: String, val editionName: String, val releaseYear: String, val genreDescription: String, val officialSiteUrl: String) {
    val tint: String get() = colourHex
}
