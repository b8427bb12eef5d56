/*
 * Turns a parsed selection into a tree of selections. The constructor wraps each profile as an
 * ability and each rule as a rule, and it recurses into child selections, setting a model or unit
 * child aside as unit. The public lists return copies of private lists that are filled once during
 * construction. The command point cost becomes tertiaryCost.
 */
package com.selvivia.forcesmodels.warhammer40k9e

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.SelectionInterface

class W40K9eSelection(var selection: SelectionVO):
    SelectionInterface
{
    val id: String
        get() { return selection.id }

    override val name: String
        get() { return selection.name }

    override var abilities: List<AbilityInterface> = listOf()
        get() { return _abilities.toList() }
        set(value) { field = value }

    override var selections: List<SelectionInterface> = listOf()
        get() { return _selections.toList() }
        set(value) { field = value }

    override var rules: List<RuleInterface> = listOf()
        get() { return _rules.toList() }
        set(value) { field = value }

    override var tertiaryCost: String? = null

    private var _abilities: MutableList<AbilityInterface> = ArrayList()
    private var _selections: MutableList<SelectionInterface> = ArrayList()
    private var _rules: MutableList<RuleInterface> = ArrayList()

    var unit: W40k9eUnit? = null
    var subfaction: W40K9eSelection? = null

    init {
        selection.profiles?.forEach {
            _abilities.add( W40K9eAbility( profile = it ) )
        }
        selection.selections?.forEach {
            // A model or unit child becomes unit instead of a child selection; if several children
            // match, the last one is kept.
            if ( it.type == Keys.Warhammer40k9e.Selections.modelKey || it.type == Keys.Warhammer40k9e.Selections.unitKey ) {
                unit = W40k9eUnit( selection = it )
            }
            else {
                var isSubfactionSelection = false
                // This checks the name of the selection being built, not the child's name, so
                // every non-unit child of a listed selection is assigned to subfaction and the
                // last one stays.
                if ( Keys.Warhammer40k9e.Selections.subfactionSelectionNames.contains( selection.name ) ) {
                    isSubfactionSelection = true
                }
                val selection = W40K9eSelection(selection = it)
                _selections.add(element = selection)
                if ( isSubfactionSelection ) {
                    subfaction = selection
                }
            }
        }
        selection.rules?.forEach {
            _rules.add( GenericRule( rule = it, GameSystem.warhammer40k9thEdition ) )
        }
        selection.costs?.forEach {
            if ( it.name == Keys.Warhammer40k9e.Costs.commandPointsKey ) {
                // A value such as "2.0" becomes "2". Non-numeric text leaves tertiaryCost null,
                // and a later matching cost overwrites an earlier one.
                val number = it.value.toDoubleOrNull()
                if ( number != null ) {
                    tertiaryCost = number.toInt().toString()
                }
            }
        }
    }
}
