/*
 * Maps a battlefield role name to a ForcesIcon through a fixed table, implementing
 * BattlefieldRoleIconProvider.
 */
package com.selvivia.forcescore.utils

/**
 * Battlefield role icon provider for Starcraft.
 */
internal object StarcraftIconProvider : BattlefieldRoleIconProvider {
    /**
     * Unlisted roles give null, not a default icon.
     */
    override fun iconForRole(battlefieldRole: String): ForcesIcon? {
        // Matching is exact and case-sensitive, so the leading-space " Mechanical" needs its own
        // entry; "Pre-game" and both Mechanical spellings share roleConfiguration.
        return when (battlefieldRole) {
            "Biological"        -> ForcesIcon.roleBeast
            "Faction"           -> ForcesIcon.flag
            "Ground"            -> ForcesIcon.footsteps
            "Pre-game"          -> ForcesIcon.roleConfiguration
            "Mechanical"        -> ForcesIcon.roleConfiguration
            " Mechanical"       -> ForcesIcon.roleConfiguration
            "Psionic"           -> ForcesIcon.meditation
            "Tactical"          -> ForcesIcon.roleAgent
            "Armoured"          -> ForcesIcon.shield
            "Core"              -> ForcesIcon.roleBattleline
            "Unique"            -> ForcesIcon.roleHeroOfLegend
            "Light"             -> ForcesIcon.speed
            else -> null
        }
    }
}
