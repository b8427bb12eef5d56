/*
 * A selection forms a tree through nested child selections, each holding its own abilities and
 * rules.
 */
package com.selvivia.forcesmodels

interface SelectionInterface {
    val name: String
    val tertiaryCost: String?
    var selections: List<SelectionInterface>
    var abilities: List<AbilityInterface>
    var rules: List<RuleInterface>
}
