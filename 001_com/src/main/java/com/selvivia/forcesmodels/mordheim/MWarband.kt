/*
 * Turns one parsed force into a Mordheim warband: in init it builds units from model and unit
 * selections, wraps the force rules, sums each unit's gold crowns and rating, and copies the force
 * rules onto every unit. The totals are then written as string costs, while MForce reads the
 * integer fields back.
 */
package com.selvivia.forcesmodels.mordheim

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.SelectionInterface
import com.selvivia.forcesmodels.SubdivisionInterface

class MWarband(override var force: ForceVO): SubdivisionInterface, GameSystemIdentifiableInterface {

    val id: String
        get() = force.id

    override val name: String
        get() = force.name

    override val type: String
        get() = force.catalogueName

    override var primaryCost: String = "0"
    override var secondaryCost: String? = null
    override var tertiaryCost: String? = null
    override var subfaction: SelectionInterface? = null
    override fun subfactionDisplayName(): String? = null
    override var units: List<GenericUnit> = listOf()
    override val selections: List<SelectionInterface> = mutableListOf()
    override var rules: MutableList<RuleInterface> = mutableListOf()
    override val gameSystem: GameSystem = GameSystem.mordheim
    override var subdivisions: List<SubdivisionInterface> = listOf()

    val warbandAbilities: MutableList<AbilityInterface> = mutableListOf()
    /**
     * Running totals in integer form, accumulated from the units in init.
     */
    var goldCrowns = 0
    var warbandRating = 0

    init {
        // Only model and unit selections become units of the warband
        this.units = this.force.selections?.filter { it.type == Keys.Mordheim.Selections.modelKey || it.type == Keys.Mordheim.Selections.unitKey }?.map { MUnit(it) }?.toMutableList() ?: mutableListOf()
        // Rules must be filled before the unit loop, since each unit receives a copy of this list.
        this.force.rules?.forEach { this.rules.add(GenericRule(it, GameSystem.mordheim)) }

        this.units.forEach {
            goldCrowns += (it as MUnit).goldCrowns
            warbandRating += (it as MUnit).warbandRating
            // Add all the warband rules to the units, in reverse order
            (it as MUnit).rules.addAll(this.rules.reversed())
            if(warbandAbilities.isNotEmpty()) {
                (it as MUnit).addForceAbilities(warbandAbilities)
            }
        }

        this.primaryCost = goldCrowns.toString()
        // A total rating of zero leaves the secondary cost null instead of "0".
        this.secondaryCost = if(warbandRating > 0) { warbandRating.toString() } else { null }
    }
}
