/*
 * A single search hit, held as a serializable data class: only id, name and catalogueName are
 * required, and every other field defaults to null, an empty ability list or the UNIT result type.
 */
package com.selvivia.forcescore.viewmodels

import kotlinx.serialization.Serializable

/**
 * Under kotlinx Json's default settings, decoding fills absent keys with these defaults, so a
 * payload needs only the three required keys.
 */
@Serializable
data class SearchResult(
    val id: String,
    val name: String,
    val catalogueName: String,
    val points: String? = null,
    val role: String? = null,
    val repository: String? = null,
    val resultType: SearchResultType = SearchResultType.UNIT,
    val phase: String? = null,
    val detachment: String? = null,
    val legend: String? = null,
    val whenText: String? = null,
    val targetText: String? = null,
    val effectText: String? = null,
    val restrictionsText: String? = null,
    val description: String? = null,
    val deploymentZones: String? = null,
    val imageAssetName: String? = null,
    val table: Int? = null,
    val objectives: String? = null,
    val scoringMethod: String? = null,
    val specialRules: String? = null,
    val abilities: List<AoSBattleplanAbilityResult> = emptyList(),
    val category: String? = null,
    val cardNumber: Int? = null,
    val packName: String? = null
)
