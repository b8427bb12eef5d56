/*
 * Describes one weapon profile with text fields; keywords is one String, while keywordRules holds
 * rule objects.
 */
package com.selvivia.forcesmodels.warhammer40k

import com.selvivia.forcesmodels.RuleInterface

interface W40kWeapon {
    val id: String
    val name: String
    val isRelic: Boolean
    val weaponCount: Int
    val range: String
    val isMelee: Boolean
    /**
     * ballisticsSkill is nullable, while weaponSkill is not.
     */
    val ballisticsSkill: String?
    val weaponSkill: String
    val attacks: String
    val strength: String
    val armourPenetration: String
    val damage: String
    val keywords: String
    val keywordRules: List<RuleInterface>

    /**
     * Results surface through keywordRules.
     */
    fun populateKeywordRules(rules: List<RuleInterface>)
}
