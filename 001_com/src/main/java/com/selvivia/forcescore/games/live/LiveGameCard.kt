package com.selvivia.forcescore.games.live

/**
 * A game's complete live presentation: the [identity] plus the
 * score/clock-dependent [state].
 */
data class LiveGameCard(
    val identity: LiveGameCardIdentity,
    val state: LiveGameCardState,
)
