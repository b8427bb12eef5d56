/*
 * Wraps a parsed profile as a StarCraft ability, passing id, name and type straight through and
 * looking up the effect and cost characteristics by name on every access.
 */
package com.selvivia.forcesmodels.starcraft

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.Keys

class SCAbility (private val profile: ProfileVO, override val gameSystem: GameSystem = GameSystem.starcraft): AbilityInterface {
    override val id: String
        get() = profile.id
    override val name: String
        get() = profile.name

    /**
     * The first matching characteristic wins, and the result is an empty string when
     * characteristics are null or none match.
     */
    override val value: String
        get() = profile.characteristics?.firstOrNull {chr -> chr.name == Keys.Starcraft.Characteristics.effectKey}?.value() ?: ""

    val phase: String
        get() = profile.typeName

    val cost: String
        get() = profile.characteristics?.firstOrNull {chr -> chr.name == Keys.Starcraft.Characteristics.costKey}?.value() ?: ""
}
