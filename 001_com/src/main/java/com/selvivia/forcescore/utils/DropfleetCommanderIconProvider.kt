/*
 * Maps a Dropfleet Commander battlefield role name to its icon, with several names sharing one
 * icon; for example, every ship size and group maps to the cruiser icon.
 */
package com.selvivia.forcescore.utils

internal object DropfleetCommanderIconProvider : BattlefieldRoleIconProvider {
    /**
     * Matching uses the whole string and is case-sensitive, so "admirals" or a name with extra
     * spaces returns null.
     */
    override fun iconForRole(battlefieldRole: String): ForcesIcon? = when (battlefieldRole) {
        "Admirals" -> ForcesIcon.roleLeader
        "Hero", "Famous Admirals" -> ForcesIcon.roleHero
        "Faction/Famous Admirals" -> ForcesIcon.roleHero
        "Game" -> ForcesIcon.roleConfiguration
        "Payload", "Payload Groups", "Feature Carrier" -> ForcesIcon.roleTransport
        "Space Stations" -> ForcesIcon.roleFortification
        "Deployable Features" -> ForcesIcon.roleArtillery
        "Launch Assets" -> ForcesIcon.roleFighter
        "Group", "Heavy Groups", "Light Groups", "Heavy Ship", "Medium Ship", "Light Ship", "Colossal Ship", "Colossal Groups", "Medium Groups" -> ForcesIcon.roleCruiser
        else -> null
    }
}
