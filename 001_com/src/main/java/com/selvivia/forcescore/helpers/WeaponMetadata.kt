/*
 * Holds a weapon's range, ability names, melee flag and type label.
 */
package com.selvivia.forcescore.helpers

data class WeaponMetadata(
    val range: String?,
    val abilities: List<String>,
    val isMelee: Boolean,
    val weaponTypeLabel: String?,
)
