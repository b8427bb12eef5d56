/*
 * Holds the fixed details of a live game card: ids, player names, game system, crests and tracker
 * link.
 */
package com.selvivia.forcescore.games.live

data class LiveGameCardIdentity(
    val gameId: Long,
    val myName: String,
    val opponentName: String,
    val gameSystemName: String?,
    val gameSystemShortName: String?,
    val myCrest: LiveGameCrest?,
    val opponentCrest: LiveGameCrest?,
    val trackerUrl: String,
)
