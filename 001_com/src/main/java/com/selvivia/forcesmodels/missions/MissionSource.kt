/*
 * Gives the mission source that a GameSystem uses, if it has one.
 */
package com.selvivia.forcesmodels.missions

import com.selvivia.forcesmodels.GameSystem

enum class MissionSource {
    W40k10e,
    AoS4e;

    companion object {
        /**
         * Both 40k editions share W40k10e and both Age of Sigmar entries share AoS4e; any other
         * system returns null.
         */
        fun forGameSystem(gameSystem: GameSystem): MissionSource? = when (gameSystem) {
            GameSystem.warhammer40k10thEdition, GameSystem.warhammer40k9thEdition -> W40k10e
            GameSystem.warhammerAgeOfSigmar, GameSystem.warhammerAgeOfSigmar4thEdition -> AoS4e
            else -> null
        }
    }
}
