/*
 * Pairs the reading and composing support levels of one game system.
 */
package com.selvivia.forcesmodels

data class GameSystemSupport(
    val reading: GameSystemStatus,
    val composing: GameSystemStatus
)
