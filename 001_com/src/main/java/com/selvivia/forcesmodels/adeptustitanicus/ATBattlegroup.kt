/*
 * Builds an Adeptus Titanicus force subdivision from a parsed ForceVO. Construction first collects
 * units from selections of the model or unit type keys. It then adds each upgrade selection that
 * has a model or unit child as an ATUnit. Finally it sums the units' points into primaryCost and
 * wraps the force rules as GenericRules. Name, type and id read straight from the force, and
 * subdivisions exposes a copy of a private list.
 */
package com.selvivia.forcesmodels.adeptustitanicus

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.SelectionInterface
import com.selvivia.forcesmodels.SubdivisionInterface

class ATBattlegroup(
    override var force: ForceVO
) : SubdivisionInterface, GameSystemIdentifiableInterface {

    override var primaryCost: String = "0"
    override var tertiaryCost: String? = null
    override var subfaction: SelectionInterface? = null
    override var units: MutableList<GenericUnit> = mutableListOf()
    override val selections = mutableListOf<SelectionInterface>()
    override var rules: List<RuleInterface> = listOf()

    override val gameSystem = GameSystem.adeptusTitanicus
    internal var points: Int = 0
    override var subdivisions: List<SubdivisionInterface> = listOf()
        get() = _subdivisions.toList()
    private val _subdivisions = mutableListOf<SubdivisionInterface>()

    init {
        units = mutableListOf()

        // Units are replaced only when force.selections is non-null; otherwise units stays empty.
        force.selections
            ?.filter {
                it.type == Keys.AeronauticaImperialis.Selections.modelKey
                        || it.type == Keys.AeronauticaImperialis.Selections.unitKey
            }
            ?.let { units = it.map { selection -> ATUnit(selection) }.toMutableList() }

        // Support titans taken as upgrades don't have their selections under the units, but are
        // visible as selections of type upgrade. This adds them to the units list.
        force.selections?.forEach { upgradeSelection ->

            if (upgradeSelection.type == Keys.AdeptusTitanicus.Selections.upgradeKey) {
                var foundInvalidType = false
                // One model or unit child is enough to add the whole upgrade selection as a unit.
                upgradeSelection.selections?.forEach { childUpgradeSelection ->
                    if (selectionIsModel(childUpgradeSelection)) {
                        foundInvalidType = true
                    }
                }

                if (foundInvalidType) {
                    units.add(ATUnit(upgradeSelection))
                }
            }
        }

        for (unit in units) {
            // The cast holds because every entry added above is an ATUnit; units worth 400 and 250
            // give primaryCost "650".
            points += (unit as ATUnit).points
        }

        primaryCost = points.toString()

        val _rules = mutableListOf<RuleInterface>()
        force.rules?.forEach {
            _rules.add(GenericRule(it, GameSystem.adeptusTitanicus))
        }
        rules = _rules.toList()
    }

    val id: String
        get() = force.id
    override val name: String
        get() = force.name
    override val type: String
        get() = force.catalogueName

    override fun subfactionDisplayName(): String? = null

    private fun selectionIsModel(selection: SelectionVO): Boolean {
        return selection.type == Keys.AdeptusTitanicus.Selections.modelKey
                || selection.type == Keys.AdeptusTitanicus.Selections.unitKey

    }
}
