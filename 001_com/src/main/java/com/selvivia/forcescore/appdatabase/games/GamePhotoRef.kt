package com.selvivia.forcescore.appdatabase.games

/** A photo's row without its image bytes. */
data class GamePhotoRef(
    val id: Long,
    val gameId: Long,
    val caption: String?,
    val tags: String?,
    val createdAt: Long,
)
