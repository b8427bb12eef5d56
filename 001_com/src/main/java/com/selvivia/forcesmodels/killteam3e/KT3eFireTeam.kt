/*
 * Builds a Kill Team 3e fire team from one parsed force, doing all its work once in init. Model
 * and unit selections become KT3eUnit objects, and upgrade selections are added as KTSelection
 * entries. Force rules are wrapped as GenericRule objects. The units' points are summed into
 * points, and primaryCost holds that same total as text.
 */
package com.selvivia.forcesmodels.killteam3e

import androidx.compose.runtime.internal.StabilityInferred
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.SelectionInterface
import com.selvivia.forcesmodels.SubdivisionInterface
import com.selvivia.forcesmodels.killteam2e.KTSelection

@StabilityInferred(parameters = 0)
class KT3eFireTeam(override var force: ForceVO) : SubdivisionInterface, GameSystemIdentifiableInterface {

    override fun subfactionDisplayName(): String? = null

    /**
     * Total of all unit points, filled in by init and read by KT3eForce to add up the roster.
     */
    internal var points = 0
    override lateinit var units : List<GenericUnit>
    override var tertiaryCost: String? = null
    override var primaryCost : String = "0"
    override var subdivisions : List<SubdivisionInterface> = emptyList()
    override var subfaction : SelectionInterface? = null
    override val selections = mutableListOf<SelectionInterface>()
    override var rules = mutableListOf<RuleInterface>()
    override val gameSystem = GameSystem.killTeam3rdEdition

    val id: String
        get() = force.id

    override val name: String
        get() = force.name

    override val type: String
        get() = force.catalogueName

    init {
        // Only selections whose type matches the model or unit key become units; a null selection
        // list gives an empty list, so the lateinit units is set before anything reads it.
        units = force.selections?.filter {
            it.type == Keys.KillTeam2e.Selections.modelKey ||
                    it.type == Keys.KillTeam2e.Selections.unitKey
        }?.map {
            KT3eUnit(it)
        }?.toMutableList() ?: mutableListOf()

        force.selections?.forEach { upgradeSelection ->
            if(upgradeSelection.type == Keys.KillTeam2e.Selections.upgradeKey) {
                selections.add(KTSelection(upgradeSelection))
            }
        }

        // The cast holds because every unit was just built as KT3eUnit; for example, units worth
        // 10 and 15 give points 25 and primaryCost "25".
        units.forEach {
            points += (it as KT3eUnit).points
        }
        primaryCost = points.toString()
        force.rules?.forEach { rule ->
            rules.add(GenericRule(rule, GameSystem.killTeam2ndEdition))
        }
    }
}
