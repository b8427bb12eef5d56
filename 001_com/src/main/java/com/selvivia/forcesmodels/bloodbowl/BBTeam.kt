/*
 * Builds a Blood Bowl team from a parsed force: model selections become units, upgrade selections
 * become selections, and force rules become generic rules. All of this state is filled once, in
 * the constructor; the team's points are summed from its units and stored as the primary cost, so
 * later changes to units do not update either.
 */
package com.selvivia.forcesmodels.bloodbowl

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

class BBTeam(force: ForceVO) :
    SubdivisionInterface,
    GameSystemIdentifiableInterface {
    override var primaryCost: String = "0"
    override var tertiaryCost: String? = null
    override var subfaction: SelectionInterface? = null
    override var units: List<GenericUnit>
    // Reads return a copy of the internal list; assigned values are stored in the backing field only.
    override var subdivisions: List<SubdivisionInterface> = listOf()
        get() = this._subdivisions.toList()
    override val selections: MutableList<SelectionInterface> = mutableListOf()
    override var rules: MutableList<RuleInterface> = mutableListOf()
    override var force: ForceVO
    override val gameSystem: GameSystem = GameSystem.bloodBowl

    internal var points: Int = 0
    val id: String
        get() = this.force.id

    override val name: String
        get() = this.force.name

    override val type: String
        get() = this.force.catalogueName

    /**
     * Storage that the subdivisions getter copies on each read.
     */
    private val _subdivisions = mutableListOf<SubdivisionInterface>()

    init {
        this.force = force
        val forceSelections = this.force.selections
        // A force with null selections gets an empty unit list.
        this.units =
            forceSelections
                ?.filter { it.type == Keys.BloodBowl.Selections.modelKey }
                ?.map { BBUnit(it) }
                ?.toMutableList()
                ?: mutableListOf()
        // Selections that are neither models nor upgrades are dropped.
        forceSelections?.asIterable()?.forEach {
            if (it.type == Keys.BloodBowl.Selections.upgradeKey) {
                val selection = BBSelection(it)
                this.selections.add(selection)
            }
        }
        val forceRules = this.force.rules
        forceRules?.asIterable()?.forEach {
            this.rules.add(GenericRule(it, GameSystem.bloodBowl))
        }
        // The cast holds because units was just built only from BBUnit. Units costing 70 and 50
        // give points 120 and primaryCost "120".
        this.units.forEach { this.points += (it as BBUnit).points }
        this.primaryCost = this.points.toString()
    }

    /**
     * Returns null even when subfaction is set.
     */
    override fun subfactionDisplayName(): String? {
        return null
    }
}
