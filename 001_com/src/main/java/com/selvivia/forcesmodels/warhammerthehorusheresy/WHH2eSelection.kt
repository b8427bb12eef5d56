/*
 * Builds a tree of selection wrappers from a parsed SelectionVO, doing all the work in the
 * constructor. Each profile becomes an ability and each rule becomes a generic rule. Model or unit
 * children become the `unit`, and any other child is wrapped recursively as a nested selection. A
 * command-point cost, when present, is stored as a whole-number string. The public lists are read
 * through getters that copy the private mutable lists, so callers get snapshots.
 */
package com.selvivia.forcesmodels.warhammerthehorusheresy

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.SelectionInterface
import com.selvivia.forcesmodels.warhammer40k9e.W40K9eAbility

class WHH2eSelection(var selection: SelectionVO) : SelectionInterface {
    override var selections: List<SelectionInterface> = emptyList()
        get() = _selections.toList()
    private var _selections: MutableList<SelectionInterface> = mutableListOf()

    override var rules: List<RuleInterface> = emptyList()
        get() = _rules.toList()
    private var _rules: MutableList<RuleInterface> = mutableListOf()

    override var abilities: List<AbilityInterface> = emptyList()
        get() = _abilities.toList()
    private var _abilities: MutableList<AbilityInterface> = mutableListOf()

    override var tertiaryCost: String? = null

    override val name: String
        get() = selection.name

    val id: String
        get() = selection.id

    var unit: WHH2eUnit? = null

    var subfaction: WHH2eSelection? = null

    init {
        // Every profile becomes an ability here, with no filtering by profile type.
        selection.profiles?.forEach { profile ->
            _abilities.add(W40K9eAbility(profile))
        }

        selection.selections?.let { selections ->
            val isSubfactionSelection = Keys.Warhammer40k9e.Selections.subfactionSelectionNames.contains(selection.name)
            // Inside this loop `selection` is the child, not the wrapped property.
            selections.forEach { selection ->
                if (selection.type == Keys.Warhammer40k9e.Selections.modelKey || selection.type == Keys.Warhammer40k9e.Selections.unitKey) {
                    // If several children are models or units, the last one processed is kept.
                    unit = WHH2eUnit(selection)
                } else {
                    val newSelection = WHH2eSelection(selection)
                    _selections.add(newSelection)
                    if (isSubfactionSelection)
                        // When the parent is a subfaction selection, each non-unit child
                        // overwrites this, so the last child wins.
                        subfaction = newSelection
                }
            }
        }

        selection.rules?.forEach { rule ->
            _rules.add(GenericRule(rule, GameSystem.warhammer40k9thEdition))
        }

        selection.costs?.forEach { cost ->
            if (cost.name == Keys.Warhammer40k9e.Costs.commandPointsKey) {
                // The value is parsed as a double and truncated, so "2.0" becomes "2" and "1.9"
                // becomes "1". Text that does not parse leaves tertiaryCost null.
                cost.value.toDoubleOrNull()?.let {
                    this.tertiaryCost = it.toInt().toString()
                }
            }
        }
    }
}
