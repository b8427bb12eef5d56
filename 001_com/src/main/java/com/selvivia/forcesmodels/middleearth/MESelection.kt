/*
 * Wraps a parsed selection as a Middle-earth model and builds everything in the constructor.
 * Profiles become flexible abilities grouped by type, child selections become nested MESelection
 * objects, and rules become generic rules. Name and id are read straight from the wrapped
 * selection on each access.
 */
package com.selvivia.forcesmodels.middleearth

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericFlexibleAbility
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.SelectionInterface

class MESelection (val selection: SelectionVO) : SelectionInterface {

    override var abilities = listOf<AbilityInterface>()
    var flexibleAbilityGroups: MutableMap<String, List<GenericFlexibleAbility>> = mutableMapOf()

    override val tertiaryCost: String? = null
    // The getters always report the children built from the selection; the setters only store the given list.
    override var selections: List<SelectionInterface> = listOf()
        get() = _selections.toList()
    override var rules: List<RuleInterface> = listOf()
        get() = _rules.toList()

    /**
     * These backing lists are filled only in init, and the getters hand out copies, so changes
     * made to a returned list never reach them.
     */
    private var _selections = mutableListOf<SelectionInterface>()
    private var _rules: MutableList<RuleInterface> = mutableListOf()

    init {
        val _flexibleAbilities = mutableListOf<GenericFlexibleAbility>()

        this.selection.profiles?.forEach {
            val flexibleAbility = GenericFlexibleAbility(it, GameSystem.middleEarth)
            _flexibleAbilities.add(flexibleAbility)
        }

        // groupBy keeps profile order within each type; for example, profiles typed A, B, A give
        // two keys, with A holding two abilities in their original order.
        flexibleAbilityGroups = _flexibleAbilities.groupBy { it.type }.toMutableMap()

        // Each child builds its own subtree during construction, so the whole nested tree exists
        // once the outer object is created.
        this.selection.selections?.forEach {
            val s = MESelection(it)
            this._selections.add(s)
        }

        this.selection.rules?.forEach {
            this._rules.add(GenericRule(it, GameSystem.middleEarth))
        }

    }

    override val name: String
        get() { return selection.name }
    val id: String
        get() { return selection.id }

}
