/*
 * Distinguishes melee weapons from ranged ones; these are its only two values.
 */
package com.selvivia.forcesmodels.warhammer40k11e

enum class W40k11eWeaponType { Melee, Ranged }
