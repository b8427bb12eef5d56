/*
 * Turns one parsed force into Middle-earth units and leftover selections, then totals the units'
 * points as an Int and as the string primaryCost. All the work happens in init. It sorts each
 * top-level selection into unitSelections or the selections list, then rebuilds units from
 * unitSelections.
 */
package com.selvivia.forcesmodels.middleearth

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.SelectionInterface
import com.selvivia.forcesmodels.SubdivisionInterface

class MEForceComponent(override var force: ForceVO) : SubdivisionInterface {
    override var primaryCost: String = "0"
    override var tertiaryCost: String? = null
    override var subfaction: SelectionInterface? = null
    override var units: MutableList<GenericUnit> = mutableListOf()
    override val selections: MutableList<SelectionInterface> = mutableListOf()
    override var rules: List<RuleInterface> = emptyList()
    val id: String
        get() = force.id
    override val name: String
        get() = force.name
    override val type: String
        get() = force.catalogueName
    override val gameSystem = GameSystem.middleEarth

    var points: Int = 0
    override var subdivisions: List<SubdivisionInterface> = emptyList()

    init {
        // Selections that are models or contain models become units; the rest are kept as plain selections
        var unitSelections = mutableListOf<SelectionVO>()

        force.selections?.forEach {
            if (it.type == Keys.MiddleEarth.Selections.modelKey) {
                unitSelections.add(it)
            } else if (it.selections?.firstOrNull { it.type == Keys.MiddleEarth.Selections.modelKey } != null) {
                unitSelections.add(it)
            } else {
                var hasUnits = false
                val newSelection = MESelection(it)

                it.selections?.forEach {
                    // An upgrade child, matched by the Age of Sigmar upgrade key, counts as a unit
                    // only if it directly holds a model.
                    if (it.type == Keys.WarhammerAgeOfSigmar.Selections.upgradeKey) {
                        if (it.selections?.firstOrNull { it.type == Keys.MiddleEarth.Selections.modelKey } != null) {
                            unitSelections.add(it)
                            // Reassigning units after the loop replaces this entry; the child
                            // still becomes a unit through unitSelections.
                            units.add(MEUnit(it))
                            hasUnits = true
                        }
                    }
                }

                // A selection with at least one qualifying upgrade child is not kept as a plain
                // selection.
                if (!hasUnits) {
                    selections.add(newSelection)
                }
            }
        }

        units = unitSelections.map { MEUnit(it) }.toMutableList()

        units.forEach {
            // Every element comes from the MEUnit mapping just above, so this cast matches what
            // was built.
            points += (it as MEUnit).points
        }

        primaryCost = points.toString()
    }

    override fun subfactionDisplayName(): String? = null
}
