/*
 * Closed set of weapon trait variants; Heavy keeps its amount as text.
 */
package com.selvivia.forcesmodels.warhammerthehorusheresy

sealed class WHH3eWeaponTrait {
    class Melee: WHH3eWeaponTrait()
    class Heavy(val amount: String): WHH3eWeaponTrait()
}
