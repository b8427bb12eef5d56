/*
 * Turns a parsed selection into a tree. Each profile becomes an ability, each rule a generic rule,
 * and each child that is neither a model nor a unit is wrapped recursively as a nested selection.
 * A model or unit child becomes the unit instead of a nested selection. A numeric command-points
 * cost becomes the tertiary cost as a whole number. The public lists return copies of private
 * mutable lists that are filled only during construction.
 */
package com.selvivia.forcesmodels.warhammer40k4e

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.SelectionInterface

class W40K4eSelection(selection: SelectionVO): SelectionInterface {

    var selection: SelectionVO
    override var tertiaryCost: String? = null
    /**
     * Set from a model or unit child; null if there is none.
     */
    var unit: W40k4eUnit? = null
    /**
     * Set only when this selection's own name is one of the subfaction names.
     */
    var subfaction: W40K4eSelection? = null

    val id: String
        get() = selection.id

    override val name: String
        get() = selection.name

    /**
     * Each read returns a fresh copy of the private list, so changing the returned list leaves
     * this object unchanged.
     */
    override var abilities: List<AbilityInterface> = emptyList()
        get() = _abilities.toList()

    override var selections: List<SelectionInterface> = emptyList()
        get() = _selections.toList()

    override var rules: List<RuleInterface> = emptyList()
        get() = _rules.toList()

    private val _abilities = mutableListOf<AbilityInterface>()
    private val _selections = mutableListOf<SelectionInterface>()
    private val _rules = mutableListOf<RuleInterface>()

    init {
        this.selection = selection

        this.selection.profiles?.forEach { profile ->
            _abilities.add(W40K4eAbility(profile))
        }

        this.selection.selections?.let {
            // Nested selections of a subfaction selection become the subfaction
            val isSubfactionSelection = Keys.Warhammer40k4e.Selections.subfactionSelectionNames.contains(selection.name)
            // The loop variable shadows the constructor parameter; the subfaction check above uses
            // the parent's name.
            for (selection in it) {
                if (selection.type != Keys.Warhammer40k4e.Selections.modelKey && selection.type != Keys.Warhammer40k4e.Selections.unitKey) {
                    val nestedSelection = W40K4eSelection(selection)
                    _selections.add(nestedSelection)

                    // Under a subfaction selection every non-unit child overwrites this field, so
                    // the last one is kept.
                    if (isSubfactionSelection)
                        subfaction = nestedSelection
                } else {
                    // Each model or unit child replaces the previous unit, so only the last is
                    // kept.
                    unit = W40k4eUnit(selection)
                }
            }
        }

        this.selection.rules?.forEach { rule ->
            _rules.add(GenericRule(rule, GameSystem.warhammer40k4thEdition))
        }

        this.selection.costs?.forEach { cost ->
            if (cost.name == Keys.Warhammer40k4e.Costs.commandPointsKey) {
                // For example "2.0" gives "2" and "1.9" truncates to "1"; a non-numeric value is
                // skipped, and a later matching cost overwrites an earlier one.
                val pts = cost.value.toDoubleOrNull()
                if (pts != null)
                    tertiaryCost = pts.toInt().toString()
            }
        }
    }


}
