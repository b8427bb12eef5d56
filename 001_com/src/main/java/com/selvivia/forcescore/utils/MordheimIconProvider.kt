/*
 * Maps a Mordheim battlefieldRole string to a ForcesIcon by exact, case-sensitive match, returning
 * null for any role not listed so callers can show no icon.
 */
package com.selvivia.forcescore.utils

/**
 * Maps Mordheim battlefieldRole values to role icons.
 */
internal object MordheimIconProvider : BattlefieldRoleIconProvider {

    override fun iconForRole(battlefieldRole: String): ForcesIcon? {
        // Configuration and Stash share one icon.
        return when (battlefieldRole) {
            "Heroes" -> ForcesIcon.roleHero
            "Henchmen" -> ForcesIcon.roleInfantry
            "Hired Swords" -> ForcesIcon.roleAlliedUnits
            "Dramatis Personae" -> ForcesIcon.roleLeader
            "Configuration", "Stash" -> ForcesIcon.roleConfiguration
            else -> null
        }
    }
}
