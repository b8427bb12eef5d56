/*
 * Wraps a parsed profile as wargear, reading id and name from it and rules text once at
 * construction.
 */
package com.selvivia.forcesmodels.waroftheroihirrim

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.Keys

class WRWargear (
    val profile: ProfileVO,
) {
    var rules: String = ""

    /**
     * The first characteristic with a matching name supplies rules; a null list or no match leaves
     * rules empty.
     */
    init {
        profile.characteristics?.firstOrNull { it.name == Keys.WarOfTheRohirrim.Characteristics.rulesKey }?.let { rulesCharacteristic ->
            rules = rulesCharacteristic.value()
        }
    }

    fun getId(): String {
        return profile.id
    }

    fun getName(): String {
        return profile.name
    }

    private val gameSystem = GameSystem.middleEarthWarOfTheRohirrim

    fun getGameSystem(): GameSystem {
        return gameSystem
    }
}
