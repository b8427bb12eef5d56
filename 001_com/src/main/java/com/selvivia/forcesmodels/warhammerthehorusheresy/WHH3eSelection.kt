/*
 * Wraps a parsed selection and builds its child objects once, in the constructor. Each profile
 * becomes an ability. Each nested selection of model or unit type becomes the unit, and every
 * other nested selection becomes a recursive child selection. Rules are wrapped as generic rules,
 * and a command-points cost sets tertiaryCost. The lists are filled only during init, and readers
 * get copies of the private mutable lists.
 */
package com.selvivia.forcesmodels.warhammerthehorusheresy

import com.selvivia.bsparse.vo.CostVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.RuleVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.SelectionInterface
import com.selvivia.forcesmodels.warhammer40k9e.W40K9eAbility

class WHH3eSelection(var selection: SelectionVO): SelectionInterface {

    val id: String
        get() {
            return selection.id
        }
    /**
     * Set only in init. If several nested selections have the model or unit type, the last one
     * processed is kept.
     */
    var unit: WHH3eUnit? = null
    /**
     * Set only when this selection's own name is in the subfaction list. It then holds the last
     * non-unit child created.
     */
    var subfaction: WHH3eSelection? = null
    override val name : String
        get() {
            return selection.name
        }

    override var tertiaryCost: String? = null

    private val _abilities: MutableList<AbilityInterface> = mutableListOf()
    /**
     * Each read returns a new copy of _abilities, so callers cannot change the internal list
     * through it.
     */
    override var abilities: List<AbilityInterface> = emptyList()
        get() { return _abilities.toList() }

    private val _selections: MutableList<SelectionInterface> = mutableListOf()
    override var selections: List<SelectionInterface> = emptyList()
        get() { return _selections.toList() }

    private val _rules: MutableList<RuleInterface> = mutableListOf()
    override var rules: List<RuleInterface> = emptyList()
        get() { return _rules.toList() }

    init {
        selection.profiles?.forEach { profile: ProfileVO -> _abilities.add(W40K9eAbility(profile)) }
        // Checked once against this selection's name. Every non-unit child is then treated the
        // same way, and the last one becomes the subfaction.
        val isSubfactionSelection = this.selection.name in Keys.Warhammer40k9e.Selections.subfactionSelectionNames
        selection.selections?.forEach { selectionVO: SelectionVO ->
            if (selectionVO.type == Keys.Warhammer40k9e.Selections.modelKey || selectionVO.type == Keys.Warhammer40k9e.Selections.unitKey) {
                unit = WHH3eUnit(selectionVO)
            } else {
                val subSelection = WHH3eSelection(selectionVO)
                _selections.add(subSelection)
                if (isSubfactionSelection) {
                    subfaction = subSelection
                }
            }
        }
        selection.rules?.forEach { ruleVO: RuleVO -> _rules.add(GenericRule(ruleVO, GameSystem.warhammer40k9thEdition)) }
        // Only the command-points cost is used. For example, "2.0" parses to 2.0 and is stored as
        // "2". A value that is not a number leaves tertiaryCost unchanged.
        selection.costs?.forEach { cost: CostVO ->
            when (cost.name) {
                Keys.Warhammer40k9e.Costs.commandPointsKey -> {
                    cost.value.toDoubleOrNull()?.let {
                        tertiaryCost = it.toInt().toString()
                    }
                }
            }
        }
    }

}
