/*
 * Wraps a parsed selection and builds everything it exposes once, during construction. The init
 * block walks the selection's profiles, child selections, rules and costs in turn, filling private
 * lists. The overridden list properties return copies of those lists. Model or unit children
 * become the unit rather than nested selections.
 */
package com.selvivia.forcesmodels.warhammer40k10e

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.SelectionInterface

@Suppress("MemberVisibilityCanBePrivate")
class W40K10eSelection(selection: SelectionVO) : SelectionInterface
{
    var selection = selection
    override var abilities: List<AbilityInterface> = emptyList()
        get()
        {
            // Returns a fresh copy on each read, so changes by a caller never reach _abilities.
            return _abilities.toList()
        }

    override var selections: List<SelectionInterface> = emptyList()
        get()
        {
            return _selections.toList()
        }

    override var rules: List<RuleInterface> = emptyList()
        get()
        {
            return _rules.toList()
        }

    var unit: W40k10eUnit? = null

    override var tertiaryCost: String? = null

    val id: String
        get()
        {
            return selection.id
        }

    override val name: String
        get()
        {
            return selection.name
        }

    var subfaction: W40K10eSelection? = null

    // These must be declared above the init block, because initializers run in source order and
    // init adds to them.
    private val _abilities = ArrayList<AbilityInterface>()
    private val _selections = ArrayList<SelectionInterface>()
    private val _rules = ArrayList<RuleInterface>()

    init
    {
        this.selection.profiles?.forEach {
            _abilities.add(W40K10eAbility(it))
        }

        this.selection.selections?.let { selections ->
            val isSubfactionSelection = Keys.Warhammer40k9e.Selections.subfactionSelectionNames.contains(this.selection.name)
            selections.forEach {
                // Each model or unit child replaces unit, so when there are several, only the last
                // one is kept.
                if (it.type == Keys.Warhammer40k10e.Selections.modelKey || it.type == Keys.Warhammer40k10e.Selections.unitKey)
                {
                    this.unit = W40k10eUnit(it)
                }
                else
                {
                    val selection = W40K10eSelection(it)
                    _selections.add(selection)
                    // Every nested selection under a subfaction-named parent overwrites
                    // subfaction, so the last one wins.
                    if (isSubfactionSelection)
                    {
                        this.subfaction = selection
                    }
                }
            }
        }

        this.selection.rules?.forEach {
            _rules.add(GenericRule(rule = it, gameSystem = GameSystem.warhammer40k10thEdition))
        }

        this.selection.costs?.forEach { cost ->
            if (cost.name == Keys.Warhammer40k10e.Costs.commandPointsKey)
            {
                // Unparseable values leave the current cost untouched
                cost.value.toDoubleOrNull()?.let {
                    // For example, "2.0" gives "2" and "1.5" gives "1", because toInt truncates.
                    this.tertiaryCost = it.toInt().toString()
                }
            }
        }
    }
}
