/*
 * Describes a priced upgrade with abilities and rules; populateRules wraps each rule of a parsed
 * selection in a GenericRule for this game system and appends it to the mutable _rules list.
 */
package com.selvivia.forcesmodels

import com.selvivia.bsparse.vo.SelectionVO

interface UpgradeInterface : GameSystemIdentifiableInterface {
    val id: String
    val name: String
    val debugDescription: String
        get() = name
    val points: Int
    val abilities: List<AbilityInterface>
    val rules: List<RuleInterface>
    val _rules: MutableList<RuleInterface>
    open fun populateRules(selection: SelectionVO) {
        if (selection.rules != null) {
            for (rule in selection.rules!!) {
                _rules.add(GenericRule(rule, gameSystem))
            }
        }
    }
}
