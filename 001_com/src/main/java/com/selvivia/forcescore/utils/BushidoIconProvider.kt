/*
 * Supplies Bushido-specific icons, which BattlefieldRoleIconMapper consults for GameSystem.bushido
 * before its default table. Labels are card categories, and the plain, Faction and Ronin variants
 * of each category share an icon. The one exception is Ronin Profile Cards, which takes
 * roleAlliedUnits like Communal Cards.
 */
package com.selvivia.forcescore.utils

internal object BushidoIconProvider : BattlefieldRoleIconProvider {
    /**
     * Matching is exact and case-sensitive. Any other label returns null, so the mapper falls back
     * to its default table; baseRole is not overridden, so no retry follows.
     */
    override fun iconForRole(battlefieldRole: String): ForcesIcon? = when (battlefieldRole) {
        "Communal Cards" -> ForcesIcon.roleAlliedUnits
        "Profile Cards" -> ForcesIcon.roleInfantry
        "Reference Cards" -> ForcesIcon.roleConfiguration
        "Theme Cards" -> ForcesIcon.roleLeader
        "Event Cards" -> ForcesIcon.roleReference
        "Equipment Cards" -> ForcesIcon.roleElite
        "Enhancement Cards" -> ForcesIcon.roleElite
        "Terrain Cards" -> ForcesIcon.roleFortification
        "Faction Profile Cards" -> ForcesIcon.roleInfantry
        "Faction Theme Cards" -> ForcesIcon.roleLeader
        "Faction Event Cards" -> ForcesIcon.roleReference
        "Faction Equipment Cards" -> ForcesIcon.roleElite
        "Faction Enhancement Cards" -> ForcesIcon.roleElite
        "Faction Terrain Cards" -> ForcesIcon.roleFortification
        "Ronin Profile Cards" -> ForcesIcon.roleAlliedUnits
        "Ronin Theme Cards" -> ForcesIcon.roleLeader
        "Ronin Event Cards" -> ForcesIcon.roleReference
        "Ronin Equipment Cards" -> ForcesIcon.roleElite
        "Ronin Enhancement Cards" -> ForcesIcon.roleElite
        "Ronin Terrain Cards" -> ForcesIcon.roleFortification
        "Filters" -> ForcesIcon.roleConfiguration
        else -> null
    }
}
