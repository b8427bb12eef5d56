/*
 * Per-system role-to-icon lookup; the default null baseRole skips the mapper's retry.
 */
package com.selvivia.forcescore.utils

internal interface BattlefieldRoleIconProvider {
    fun iconForRole(battlefieldRole: String): ForcesIcon?

    fun baseRole(battlefieldRole: String): String? = null
}
