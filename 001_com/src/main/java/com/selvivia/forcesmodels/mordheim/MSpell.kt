/*
 * Exposes a parsed profile as a Mordheim spell ability, reading its difficulty and effect
 * characteristics on each access rather than storing them.
 */
package com.selvivia.forcesmodels.mordheim

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.Keys

class MSpell(private val profile: ProfileVO, override val gameSystem: GameSystem = GameSystem.mordheim): AbilityInterface {
    override val id: String
        get() = profile.id

    override val name: String
        get() = profile.name

    val difficulty: String
        get() = profile.characteristics?.firstOrNull { it.name == Keys.Mordheim.Characteristics.difficultyKey }?.value() ?: ""

    override val value: String
        get() = profile.characteristics?.firstOrNull { it.name == Keys.Mordheim.Characteristics.effectKey }?.value() ?: ""
}
