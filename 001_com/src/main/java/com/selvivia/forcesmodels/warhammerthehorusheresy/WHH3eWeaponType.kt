/*
 * Classifies a weapon as melee, ranged or unknown, each mapped to a lowercase label.
 */
package com.selvivia.forcesmodels.warhammerthehorusheresy

enum class WHH3eWeaponType {
    Melee,
    Ranged,
    Unknown;

    fun battleScribeType() = when (this) {
        Melee -> "melee"
        Ranged -> "ranged"
        Unknown -> "unknown"
    }
}
