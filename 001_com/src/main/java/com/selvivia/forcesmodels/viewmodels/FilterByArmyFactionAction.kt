package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcescore.helpers.ForcesLog

/**
 * Filters stratagems by army faction name.
 *
 * Splits comma-separated faction names, trims them, drops empty entries
 * and delegates to filterByArmyFactions.
 */
class FilterByArmyFactionAction(
    private val factionName: String,
    private val detachment: String?,
    private val viewModel: StrategemsViewModel
) {

    operator fun invoke() {
        ForcesLog.d("[StrategemsViewModel] filterByArmyFaction() called")
        ForcesLog.d("[StrategemsViewModel]   factionName: '$factionName'")
        ForcesLog.d("[StrategemsViewModel]   detachment: ${detachment?.let { "'$it'" } ?: "null"}")

        // Debug: show byte representation of detachment
        if (detachment != null) {
            // Bytes are the UTF-8 encoding; masking with 0xFF keeps each byte positive so it
            // prints as two hex digits, e.g. "é" gives "c3 a9".
            val bytes = detachment.encodeToByteArray().map { byte ->
                byte.toInt() and 0xFF
            }.joinToString(" ") { it.toString(16).padStart(2, '0') }
            // One entry per UTF-16 char, so a character beyond U+FFFF appears as two surrogate
            // codes.
            val codepoints = detachment.map { char ->
                "U+${char.code.toString(16).padStart(4, '0').uppercase()}"
            }.joinToString(" ")
            ForcesLog.d("[StrategemsViewModel]   detachment hex bytes: $bytes")
            ForcesLog.d("[StrategemsViewModel]   detachment UTF-16 codes: $codepoints")
        }

        // Check if we have multiple factions (comma-separated)
        val allFactionNames = factionName.split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        ForcesLog.d("[StrategemsViewModel]   Split into ${allFactionNames.size} faction(s): $allFactionNames")

        // Input of only commas or blanks gives an empty list, which clears the results.
        viewModel.filterByArmyFactions(allFactionNames, detachment)
    }
}
