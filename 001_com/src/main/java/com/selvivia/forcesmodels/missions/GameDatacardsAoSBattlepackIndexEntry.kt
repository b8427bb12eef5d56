package com.selvivia.forcesmodels.missions

import kotlinx.serialization.Serializable

/**
 * One battlepack in the index; [file] is the battlepack file name to fetch.
 */
@Serializable
data class GameDatacardsAoSBattlepackIndexEntry(
    val id: String = "",
    val name: String = "",
    val file: String = "",
)
