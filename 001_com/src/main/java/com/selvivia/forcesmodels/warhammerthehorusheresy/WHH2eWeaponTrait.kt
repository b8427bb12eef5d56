/*
 * Closed set of weapon traits, where Heavy carries its amount as text.
 */
package com.selvivia.forcesmodels.warhammerthehorusheresy

sealed class WHH2eWeaponTrait {
    class Melee(): WHH2eWeaponTrait()
    class Heavy(val amount: String): WHH2eWeaponTrait()
}
