/*
 * Holds one stratagem record read from a CSV row, with every column kept as plain text.
 */
package com.selvivia.forcesmodels.warhammer40k10e

data class W40k10eStratagem(
    val faction: String,
    val subfaction: String,
    val name: String,
    val type: String,
    val cpCost: String,
    val battleRound: String,
    val phase: String,
    val detachment: String,
    val description: String,
    val keywords: String,
    val id: String
) {
    companion object {
        /**
         * Maps columns 0 to 10 to the fields in declaration order. Missing cells become empty
         * strings, and extra cells are ignored. For example, a three-cell row fills faction,
         * subfaction and name and leaves the other eight fields empty.
         */
        fun fromCsvRow(row: List<String>): W40k10eStratagem? {
            return try {
                W40k10eStratagem(
                    faction = row.getOrNull(0) ?: "",
                    subfaction = row.getOrNull(1) ?: "",
                    name = row.getOrNull(2) ?: "",
                    type = row.getOrNull(3) ?: "",
                    cpCost = row.getOrNull(4) ?: "",
                    battleRound = row.getOrNull(5) ?: "",
                    phase = row.getOrNull(6) ?: "",
                    detachment = row.getOrNull(7) ?: "",
                    description = row.getOrNull(8) ?: "",
                    keywords = row.getOrNull(9) ?: "",
                    id = row.getOrNull(10) ?: ""
                )
            } catch (e: Exception) {
                null
            }
        }
    }
}
