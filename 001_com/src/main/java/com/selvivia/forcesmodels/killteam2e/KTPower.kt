/*
 * Adapts a parsed profile to the spell interface for this game system. Its details come from the
 * effect characteristic, and range and casting value are always empty strings.
 */
package com.selvivia.forcesmodels.killteam2e

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.SpellInterface

class KTPower(var profile: ProfileVO) : SpellInterface {
    override val id: String
        get() = profile.id
    override val name: String
        get() = profile.name

    override val gameSystem: GameSystem
        get() = GameSystem.killTeam2ndEdition

    override val range: String
        get() = ""
    override val castingValue: String
        get() = ""

    /**
     * Set only in init, so reading it throws when characteristics is null or no characteristic has
     * the effect key.
     */
    override lateinit var details: String

    init {
        // If several characteristics carry the effect key, the last one wins.
        profile.characteristics?.forEach {
            if (it.name == Keys.KillTeam2e.Characteristics.effectKey) {
                details = it.value()
            }
        }
    }
}
