/*
 * Builds a tree of selections from one parsed SelectionVO, and all of the work happens in the
 * constructor. Its profiles become flexible abilities grouped by type. Its child selections are
 * wrapped recursively as new instances. Its rules become generic rules for the
 * middleEarthWarOfTheRohirrim system. The selections and rules properties then return copies of
 * private lists, so callers cannot change the stored lists.
 */
package com.selvivia.forcesmodels.waroftheroihirrim

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericFlexibleAbility
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.SelectionInterface

class WRSelection(val selection: SelectionVO): SelectionInterface {
    // *** Properties ***
    // Required Items
    override val name: String
        get() = selection.name
    val id: String
        get() = selection.id

    // Special 'tertiary' cost
    override val tertiaryCost: String? = null

    // Abilities
    override var abilities: List<AbilityInterface> = emptyList()
    var flexibleAbilityGroups: MutableMap<String, List<GenericFlexibleAbility>> = mutableMapOf()

    // Sub-selections
    override var selections: List<SelectionInterface> = emptyList()
    get() = _selections.toList()
    private val _selections = mutableListOf<SelectionInterface>()

    // Rules
    override var rules: List<RuleInterface> = listOf()
    get() = _rules.toList()
    private val _rules = mutableListOf<RuleInterface>()

    // *** Constructor ***
    init {
        val _flexibleAbilities = mutableListOf<GenericFlexibleAbility>()
        selection.profiles?.forEach { profile ->
            val flexibleAbility = GenericFlexibleAbility(profile, GameSystem.middleEarthWarOfTheRohirrim)
            _flexibleAbilities.add(flexibleAbility)
        }
        // Abilities with the same type go into one list under that type key and keep their profile
        // order. With no profiles, the map is empty.
        flexibleAbilityGroups = _flexibleAbilities.groupBy { it.type }.toMutableMap()

        selection.selections?.forEach { selection ->
            val childSelection = WRSelection(selection)
            _selections.add(childSelection)
        }

        selection.rules?.forEach { rule ->
            _rules.add(GenericRule(rule, GameSystem.middleEarthWarOfTheRohirrim))
        }
    }
}
