package com.selvivia.forcesmodels.bushido

import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem

/**
 * A Bushido card read from a profile: its text, and the kind of card it is ("Unique Effect",
 * "Enhancement", "Terrain", ...).
 */
class BushidoAbility(
    override val id: String,
    override val name: String,
    override val value: String,
    val kind: String,
    override val gameSystem: GameSystem = GameSystem.bushido
) : AbilityInterface
