/*
 * Builds a new GameSystemSupport on each call from the two support levels that the GameSystem
 * itself carries.
 */
package com.selvivia.forcesmodels

object GameSystemSupportProvider {
    fun getSupport(gameSystem: GameSystem): GameSystemSupport = GameSystemSupport(
        reading = gameSystem.readingSupport,
        composing = gameSystem.composingSupport
    )
}
