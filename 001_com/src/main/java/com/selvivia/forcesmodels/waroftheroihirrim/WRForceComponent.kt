/*
 * Sorts a force's top-level selections into units and plain selections, then sums the units'
 * points into the primary cost. A selection is a unit if it is itself a model or directly holds
 * one. Otherwise, each of its upgrade children that holds a model becomes a unit. If no child
 * does, the selection is kept as a plain selection. The final unit list is rebuilt from the
 * collected unit selections.
 */
package com.selvivia.forcesmodels.waroftheroihirrim

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.SelectionInterface
import com.selvivia.forcesmodels.SubdivisionInterface

class WRForceComponent(
    override var force: ForceVO
) : SubdivisionInterface {
    override var primaryCost: String = "0"
    override var tertiaryCost: String? = null
    override var subfaction: SelectionInterface? = null
    override var units: List<GenericUnit> = mutableListOf()
    override val selections: List<SelectionInterface> = mutableListOf()
    override var rules: List<RuleInterface> = emptyList()
    override val gameSystem: GameSystem
        get() = GameSystem.middleEarthWarOfTheRohirrim

    override var subdivisions: List<SubdivisionInterface> = emptyList()
    val id: String
        get() = force.id
    override val name: String
        get() = force.name
    override val type: String
        get() = force.catalogueName

    override fun subfactionDisplayName(): String? {
        return null
    }

    var points = 0

    init {
        // Collects, in visit order, every selection that becomes a unit; for the upgrade branch,
        // the upgrade child is added rather than its parent.
        var filteredSelections = mutableListOf<SelectionVO>()

        force.selections?.forEach{ s1 ->
            // Check to see if it is a model
            if (s1.type == Keys.MiddleEarth.Selections.modelKey) {
                // A model selection becomes a unit directly
                filteredSelections.add(s1)
            } else {
                // Check to see if it contains a model selection that is not an upgrade
                val modelCheck = s1.selections?.firstOrNull{ it.type == Keys.MiddleEarth.Selections.modelKey }

                // Only direct children are checked here, so a model two levels down is found only
                // through the upgrade branch below.
                if (modelCheck != null) {
                    filteredSelections.add(s1)
                } else {
                    var isUnit = false

                    // Built before the outcome is known, and kept only when no upgrade child turns
                    // out to hold a model.
                    val selection = WRSelection(s1)

                    s1.selections?.forEach{ s2 ->
                        // Check under this list for upgrades that hold a model
                        if (s2.type == Keys.WarhammerAgeOfSigmar.Selections.upgradeKey) {
                            // Check to see if there is a model selection underneath this
                            val modelCheck1 = s2.selections?.firstOrNull{ it.type == Keys.MiddleEarth.Selections.modelKey }

                            // One parent can yield several units, one per upgrade child that holds
                            // a model. The parent itself is then not kept as a selection.
                            if (modelCheck1 != null) {
                                filteredSelections.add(s2)
                                val newUnit = WRUnit(s2)
                                (units as MutableList<GenericUnit>).add(newUnit)
                                isUnit = true
                            }
                        }
                    }

                    if (!isUnit) {
                        (selections as MutableList<SelectionInterface>).add(selection)
                    }
                }
            }
        }

        // Assigns a new list built from filteredSelections in visit order; for example, a model
        // selection followed by a group holding a model gives two units in that order.
        units = filteredSelections.map{ WRUnit(it) }.toMutableList()
        (units as MutableList<GenericUnit>).forEach { points += (it as WRUnit).points }

        // Units worth 50 and 25 give points 75 and primaryCost "75". If force.selections is null,
        // both stay at zero and "0".
        primaryCost = points.toString()

    }
}
