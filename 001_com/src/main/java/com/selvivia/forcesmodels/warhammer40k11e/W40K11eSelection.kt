/*
 * Builds a tree of 11th-edition selections from a parsed selection during construction. Profiles
 * become abilities, and children of model or unit type become the attached unit. Every other child
 * recurses into a nested selection. Rules become generic rules, and a command-point cost becomes
 * the tertiary cost. The list getters return copies of private backing lists, so assigning to
 * these properties does not change what is read.
 */
package com.selvivia.forcesmodels.warhammer40k11e

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.SelectionInterface

class W40K11eSelection(var selection: SelectionVO) : SelectionInterface {
    var unit: W40k11eUnit? = null
    val id: String
        get() {
            return selection.id
        }
    override val name: String
        get() {
            return selection.name
        }
    override var tertiaryCost: String? = null
    var subfaction: W40K11eSelection? = null

    override var abilities: List<AbilityInterface> = emptyList()
        get() = _abilities.toList()
    override var selections: List<SelectionInterface> = emptyList()
        get() = _selections.toList()
    override var rules: List<RuleInterface> = emptyList()
        get() = _rules.toList()

    private val _abilities = ArrayList<AbilityInterface>()
    private val _selections = ArrayList<SelectionInterface>()
    private val _rules = ArrayList<RuleInterface>()

    init {
        selection.profiles?.forEach {
            _abilities.add(W40K11eProfileAbility(it))
        }
        selection.selections?.let {
            val isSubfactionSelection =
                if (Keys.Warhammer40k9e.Selections.subfactionSelectionNames.contains(selection.name)) {
                    true
                } else {
                    false
                }
            it.forEach {
                when (it.type) {
                    // If several children are model or unit entries, the last one replaces earlier
                    // ones.
                    Keys.Warhammer40k10e.Selections.modelKey -> unit = W40k11eUnit(it)
                    Keys.Warhammer40k10e.Selections.unitKey -> unit = W40k11eUnit(it)
                    else -> {
                        val nestedSelection = W40K11eSelection(it)
                        _selections.add(nestedSelection)
                        // Only when this selection's name is a subfaction name is each nested
                        // child recorded, so the last one remains as subfaction.
                        if (isSubfactionSelection) {
                            subfaction = nestedSelection
                        }
                    }
                }
            }
        }
        selection.rules?.forEach {
            _rules.add(GenericRule(it, GameSystem.warhammer40k11thEdition))
        }
        selection.costs?.forEach {
            if (it.name == Keys.Warhammer40k10e.Costs.commandPointsKey) {
                // Example: "2.0" becomes "2" and "1.5" becomes "1"; non-numeric values are
                // skipped, and the last matching cost wins.
                it.value.toDoubleOrNull()?.let { tertiaryCost = it.toInt().toString() }
            }
        }
    }
}
