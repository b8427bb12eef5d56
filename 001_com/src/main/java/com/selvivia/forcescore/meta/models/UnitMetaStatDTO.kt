/*
 * Serializable record of one named unit's usage statistics, with two optional lists.
 */
package com.selvivia.forcescore.meta.models

import kotlinx.serialization.Serializable

/**
 * The four statistics are mutable, and the list fields default to null, so input may omit them.
 */
@Serializable
data class UnitMetaStatDTO(
    val name: String,
    var percentOfArmiesContaining : Float,
    var meanAmount : Float,
    var medianAmount : Float,
    var mostCommonAmount : Float,
    val catalogues : List<String>? = null,
    val topLoadouts : List<UnitLoadoutOptionDTO>? = null
)
