/*
 * Logs the raw faction string and detachment, splits the faction string on commas into trimmed,
 * non-empty names, and hands that list with the detachment to filterByArmyFactions.
 */
package com.selvivia.forcesmodels.viewmodels

 fun StrategemsViewModel.applyArmyFactionSelection(factionName: String, detachment: String?) {
    println("[StrategemsViewModel] filterByArmyFaction() called")
    println("[StrategemsViewModel]   factionName: '$factionName'")
    println("[StrategemsViewModel]   detachment: ${detachment?.let { '\u0027' + it + '\u0027' } ?: "null"}")
    // Each UTF-8 byte is printed as two hex digits and each UTF-16 unit as U+XXXX, so characters
    // that print alike can be told apart in the log.
    detachment?.let { det ->
        val bytes = det.encodeToByteArray()
        val hexBytes = bytes.joinToString(" ") { b -> (b.toInt() and 0xFF).toString(16).padStart(2, '0') }
        val utf16Hex = det.map { ch -> "U+${ch.code.toString(16).padStart(4, '0').uppercase()}" }.joinToString(" ")
        println("[StrategemsViewModel]   detachment hex bytes: $hexBytes")
        println("[StrategemsViewModel]   detachment UTF-16 codes: $utf16Hex")
    }

    // For example "A, B,, " becomes [A, B]; a blank string gives an empty list.
    val factionNames = factionName.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    println("[StrategemsViewModel]   Split into ${factionNames.size} faction(s): $factionNames")

    filterByArmyFactions(factionNames, detachment)
}
