/*
 * Maps three exact, case-sensitive role labels to general ForcesIcon role icons; any other label,
 * including different casing, returns null.
 */
package com.selvivia.forcescore.utils

internal object Warhammer40k2eIconProvider : BattlefieldRoleIconProvider {
    override fun iconForRole(battlefieldRole: String): ForcesIcon? = when (battlefieldRole) {
        "Characters" -> ForcesIcon.roleHero
        "Squads" -> ForcesIcon.roleInfantry
        "Support" -> ForcesIcon.roleHeavySupport
        else -> null
    }
}
