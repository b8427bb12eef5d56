/*
 * Describes one model read-only: its costs, an optional stat profile, and the rules, weapons,
 * upgrades, powers and keywords attached to it.
 */
package com.selvivia.forcesmodels.warhammer40k

import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.warhammer40k9e.W40KPower

interface W40kModel {
    val id: String
    val name: String
    val points: Int
    val power: Int
    val primaryCost: String

    val modelProfile: W40kModelProfile?
    val rules: List<RuleInterface>
    val weapons: List<W40kWeapon>
    val upgrades: List<W40kUpgrade>
    val powers: List<W40KPower>
    val keywords: List<String>

    val damageTable: List<W40kModelProfile>
    /**
     * Uses this same type, so models can nest inside models.
     */
    val subModels: List<W40kModel>
}
