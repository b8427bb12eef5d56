package com.selvivia.forcescore.compose.games

import com.selvivia.forcescore.appdatabase.games.GameVO

/**
 * One header-delimited group in the games list: a [key], a [title] and its [games].
 */
internal data class GamesSection(
    val key: String,
    val title: String,
    val games: List<GameVO>,
)
