package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcesmodels.GameSystem

/**
 * One selectable game. [repositoryId] is the data repository the game resolves to;
 * [iconName] and [tintColor] are presentation only.
 */
data class SupportedGame(
    val repositoryId: String,
    val gameSystem: GameSystem,
    val name: String,
    val edition: String?,
    val year: String,
    val style: String,
    val iconName: String,
    val tintColor: Long
)
