package com.selvivia.forcescore.compose.games

import com.selvivia.forcescore.appdatabase.games.GameVO

/**
 * One folder in the cataloged view: a game system [name] and its [games].
 */
data class GameSystemFolder(
    val name: String,
    val games: List<GameVO>,
)
