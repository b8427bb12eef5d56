package com.selvivia.forcesmodels.bloodbowl

import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem

/**
 * A Blood Bowl ability: its name and rule text.
 */
class BBAbility(
    override val id: String,
    override val name: String,
    override val value: String,
    override val gameSystem: GameSystem = GameSystem.bloodBowl
) : AbilityInterface
