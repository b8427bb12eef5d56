/*
 * Turns one parsed force into a Kill Team second-edition fire team during construction: model and
 * unit selections become KT2eUnit objects, upgrade selections become KTSelection objects, and
 * force rules become GenericRule objects. The init block also sums unit points into points and
 * copies that total into primaryCost as a string.
 */
package com.selvivia.forcesmodels.killteam2e

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.SelectionInterface
import com.selvivia.forcesmodels.SubdivisionInterface

class KT2eFireTeam(force: ForceVO) : SubdivisionInterface, GameSystemIdentifiableInterface {
    override var units: List<GenericUnit> = emptyList()
    override val selections: MutableList<SelectionInterface> = mutableListOf()
    /**
     * KT2eForce adds these totals across all its fire teams.
     */
    internal var points = 0

    override var primaryCost: String = "0"

    override var tertiaryCost: String? = null

    override var force: ForceVO = force

    val id: String
        get() = force.id

    override val name: String
        get() = force.name

    override val type: String
        get() = force.catalogueName

    override var rules: List<RuleInterface> = mutableListOf<RuleInterface>()

    override var subdivisions: List<SubdivisionInterface> = emptyList()

    override var subfaction: SelectionInterface? = null

    override val gameSystem: GameSystem = GameSystem.killTeam2ndEdition

    init {
        // Model and unit selections become the fire team's units; upgrades become its selections
        val unitsFilter = force.selections?.filter { it.type == Keys.KillTeam2e.Selections.modelKey || it.type == Keys.KillTeam2e.Selections.unitKey }

        // A force with null selections yields an empty unit list, so points stays 0.
        units = unitsFilter?.map { KT2eUnit(it) }?.toMutableList() ?: mutableListOf()

        force.selections?.forEach {
            if (it.type == Keys.KillTeam2e.Selections.upgradeKey) {
                selections.add(KTSelection(it))
            }
        }

        // The cast holds because every unit was created as KT2eUnit above.
        units.forEach { unit ->
            points += (unit as KT2eUnit).points
        }

        primaryCost = points.toString()

        // The cast relies on rules still holding the mutable list it was initialised with, since
        // property initialisers run before this block.
        force.rules?.forEach {
            (rules as MutableList<RuleInterface>).add(GenericRule(it, GameSystem.killTeam2ndEdition))
        }
    }

    override fun subfactionDisplayName(): String? {
        return null
    }
}
