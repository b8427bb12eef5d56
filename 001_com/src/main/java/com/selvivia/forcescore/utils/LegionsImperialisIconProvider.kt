/*
 * Maps a battlefield role string to a ForcesIcon for the BattlefieldRoleIconProvider interface,
 * trying exact role names first, then known prefixes, and returning null for any role matched by
 * neither.
 */
package com.selvivia.forcescore.utils

internal object LegionsImperialisIconProvider : BattlefieldRoleIconProvider {
    override fun iconForRole(battlefieldRole: String): ForcesIcon? = when (battlefieldRole) {
        "Transport" -> ForcesIcon.roleTransport
        "Support" -> ForcesIcon.roleHeavySupport
        "Air Support" -> ForcesIcon.roleFlyer
        "HQ" -> ForcesIcon.roleLeader
        "Core" -> ForcesIcon.roleBattleline
        "Traitor" -> ForcesIcon.roleTraitor
        "Battle Tank" -> ForcesIcon.roleVehicle
        "Vehicle" -> ForcesIcon.roleVehicle
        else -> when {
            // Prefix checks catch role strings with extra text after a known name, so a role such
            // as "Transport X" still maps to roleTransport.
            battlefieldRole.startsWith("Vehicle") -> ForcesIcon.roleVehicle
            battlefieldRole.startsWith("Battle Tank") -> ForcesIcon.roleVehicle
            battlefieldRole.startsWith("Transport") -> ForcesIcon.roleTransport
            battlefieldRole.startsWith("Knight") -> ForcesIcon.roleTitan
            else -> null
        }
    }
}
