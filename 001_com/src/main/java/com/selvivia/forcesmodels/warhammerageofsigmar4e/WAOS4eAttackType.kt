/*
 * Attack categories for weapon profiles, with missile as the only value and WAOS4eAttack's
 * default.
 */
package com.selvivia.forcesmodels.warhammerageofsigmar4e

enum class WAOS4eAttackType {
    missile
}
