/*
 * Classifies a weapon as melee or ranged; only these two kinds exist.
 */
package com.selvivia.forcesmodels.warhammer40k10e

enum class W40k10eWeaponType {
    Melee,
    Ranged,
}
