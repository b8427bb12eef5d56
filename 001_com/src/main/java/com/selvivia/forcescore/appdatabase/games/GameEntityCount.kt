package com.selvivia.forcescore.appdatabase.games

/** A per-game child-row count. */
data class GameEntityCount(
    val gameId: Long,
    val count: Int,
)
