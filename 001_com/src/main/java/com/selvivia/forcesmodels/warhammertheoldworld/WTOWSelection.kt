/*
 * Wraps a parsed selection and, in init, builds everything it exposes from it. Child selections
 * are wrapped recursively, so constructing the root builds the whole tree. It then sums points,
 * wraps rules, creates a WTOWUnit for unit or model entries and marks army-level entries as their
 * own subfaction. Number, id and name are read through to the underlying value object on every
 * access.
 */
package com.selvivia.forcesmodels.warhammertheoldworld

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.SelectionInterface

class WTOWSelection(var selection: SelectionVO) : SelectionInterface {
    override var selections: List<SelectionInterface> = listOf()
    override var rules: List<RuleInterface> = listOf()
    override var abilities: List<AbilityInterface> = listOf()
    override val tertiaryCost: String? = null
    val primaryCost: Int
    val number: Int
        get() {
            // A missing or non-integer number, such as "" or "2x", counts as 1.
            return selection.number.toIntOrNull() ?: 1
        }
    val id: String
        get() {
            return selection.id
        }
    override val name: String
        get() {
            return selection.name
        }
    /**
     * Set only for unit or model type entries; stays null otherwise.
     */
    var unit: GenericUnit? = null
    var subfaction: SelectionInterface? = null

    init {
        val _selections = mutableListOf<SelectionInterface>()
        selection.selections?.forEach {
            // Each child runs this same init, so grandchildren, units and rules are built at every
            // depth.
            _selections.add(WTOWSelection(it))
        }
        selections = _selections.toList()

        // Points of this selection plus those of its direct child selections
        var cost = 0
        selection.costs?.forEach {
            if (it.name == Keys.WarhammerTheOldWorld.Costs.pointsKey) {
                // Only costs named by the points key count, and an unparsable value adds 0.
                cost += it.value.toIntOrNull() ?: 0
            }
        }
        // The sum goes only one level down: own 100 plus child 20 plus grandchild 5 gives
        // primaryCost 120.
        selection.selections?.forEach { selection ->
            selection.costs?.forEach {
                if (it.name == Keys.WarhammerTheOldWorld.Costs.pointsKey) {
                    cost += it.value.toIntOrNull() ?: 0
                }
            }
        }
        primaryCost = cost

        val _rules = mutableListOf<RuleInterface>()
        selection.rules?.forEach {
            _rules.add(GenericRule(it, GameSystem.warhammerTheOldWorld))
        }
        rules = _rules.toList()

        // The unit reads the same value object, not a copy.
        if (selection.type == Keys.WarhammerTheOldWorld.Selections.unitKey ||
                selection.type == Keys.WarhammerTheOldWorld.Selections.modelKey) {
            unit = WTOWUnit(selection)
        }

        // Army-level selections act as the subfaction
        val subfactionNames = listOf("Army of Renown", "Army Composition", "Grand Army", "Army List")
        val includeArmySelectionGroup = selection.entryGroupId?.contains("army-selection") ?: false
        // A null entryGroupId counts as false, and the name match is case-sensitive, so "army
        // list" would not match.
        if (subfactionNames.contains(selection.name) || selection.name.contains("Army") || includeArmySelectionGroup) {
            // Refers to itself; the field stays null when no test matches.
            subfaction = this
        }
    }
}
