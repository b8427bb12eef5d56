/*
 * Maps Horus Heresy third edition battlefield role names to icons after normalizing them, and
 * derives a base role name by stripping variant decorations. Roles that match no case get null
 * from iconForRole.
 */
package com.selvivia.forcescore.utils

internal object HorusHeresy3eIconProvider : BattlefieldRoleIconProvider {
    override fun iconForRole(battlefieldRole: String): ForcesIcon? {
        // Spaces become hyphens and letters are lowercased, so "Heavy Transport" and "heavy
        // transport" both match "heavy-transport". A name with an underscore or an extra space
        // still returns null.
        val normalized = battlefieldRole
            .replace(' ', '-')
            .lowercase()
        return when (normalized) {
            "allegiance" -> ForcesIcon.flag
            "support" -> ForcesIcon.roleHeavySupport
            "armour" -> ForcesIcon.roleVehicle
            "war-engine" -> ForcesIcon.roleTitan
            "army-configuration" -> ForcesIcon.roleConfiguration
            "heavy-transport" -> ForcesIcon.roleTransport
            "heavy-assault" -> ForcesIcon.roleElite
            "high-command" -> ForcesIcon.roleLeader
            "retinue" -> ForcesIcon.shield
            else -> null
        }
    }

    // Strips a "Prime " prefix and any " - " suffix; null when nothing was stripped.
    override fun baseRole(battlefieldRole: String): String? =
        battlefieldRole
            .removePrefix("Prime ")
            .substringBefore(" - ")
            .takeIf { it != battlefieldRole }
}
