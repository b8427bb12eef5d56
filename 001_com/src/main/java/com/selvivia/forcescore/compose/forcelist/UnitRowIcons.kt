package com.selvivia.forcescore.compose.forcelist

import com.selvivia.forcescore.utils.ForcesIcon

/**
 * Centralized registry of unit row indicator icons.
 */
object UnitRowIcons {
// === Unit Type Indicators ===

    /** Icon indicating a unit is a Chief/Character */
    val CHIEF = ForcesIcon.chief

    /** Custom ability/trait */
    val TRAIT = ForcesIcon.trait

    /** Relic */
    val RELIC = ForcesIcon.relic

    /** Mount trait */
    val MOUNT_TRAIT = ForcesIcon.mountTrait

    /** User-written notes for the unit */
    val NOTES = ForcesIcon.notes

    /** Terrain unit indicator */
    val TERRAIN = ForcesIcon.terrain

    /** Endless Spell indicator */
    val ENDLESS_SPELL = ForcesIcon.endlessSpell

    /** AoS incarnate indicator */
    val INCARNATE = ForcesIcon.incarnate
}
