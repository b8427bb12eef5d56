package com.selvivia.forcesmodels.dropfleetcommander

import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem

class DFCAbility (
    override val id: String,
    override val name: String,
    val cost: String,
    val effect: String
) : AbilityInterface {
    override val gameSystem = GameSystem.dropfleetCommander
    /**
     * Cost "2" with effect "Fire" gives "(2) Fire".
     */
    override val value: String
        get() =
            // Prefix the cost unless it is blank or a dash
            if (cost.isBlank() || cost == "-") effect
            else "($cost) $effect"
}
