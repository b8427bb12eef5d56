/*
 * Extends UpgradeInterface with 40k detail: a cost, warlord, relic and trait flags, granted models
 * and weapons, an optional power, and nested child upgrades and abilities.
 */
package com.selvivia.forcesmodels.warhammer40k

import com.selvivia.forcesmodels.GenericFlexibleAbility
import com.selvivia.forcesmodels.UpgradeInterface
import com.selvivia.forcesmodels.warhammer40k9e.W40KPower

interface W40kUpgrade : UpgradeInterface {
    val primaryCost: String
    val warlord: Boolean
    val relic: Boolean
    val warlordTrait : Boolean
    val models: List<W40kModel>
    val weapons: List<W40kWeapon>
    val power: W40KPower?
    val childUpgrades: List<W40kUpgrade>
    val childAbilities: List<GenericFlexibleAbility>
}
