/*
 * Turns one parsed force into a StarCraft warband. Each selection becomes a unit, the force's
 * rules are wrapped and added to every unit, and the units' minerals and gas are summed into the
 * warband's cost strings. Property initializers run in textual order before the init block, so
 * units is already built when the loop below runs.
 */
package com.selvivia.forcesmodels.starcraft

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.SelectionInterface
import com.selvivia.forcesmodels.SubdivisionInterface

class SCWarband (override var force: ForceVO) : SubdivisionInterface, GameSystemIdentifiableInterface {
    override var primaryCost: String = "0"
    override var secondaryCost: String? = null
    override var tertiaryCost: String? = null
    override var subfaction: SelectionInterface? = null
    override var units: MutableList<GenericUnit> = force.selections?.map { u -> SCUnit(u) }?.toMutableList() ?: mutableListOf()
    override val selections: MutableList<SelectionInterface> = mutableListOf()
    override var rules = mutableListOf<RuleInterface>()
    override val gameSystem: GameSystem = GameSystem.starcraft
    var minerals: Int = 0
    var gas: Int = 0
    override var subdivisions: List<SubdivisionInterface> = emptyList()

    val id: String
        get() = force.id
    override val name: String
        get() = force.name
    override val type: String
        get() = force.catalogueName
    val warbandAbilities: MutableList<AbilityInterface> = mutableListOf()

    override fun subfactionDisplayName(): String? {
        return null
    }

    init {
        //Load all Rules
        force.rules?.forEach{r -> rules.add(GenericRule(r, gameSystem))}
        for (unit in units) {
            val scUnit = unit as SCUnit
            minerals += scUnit.minerals
            gas += scUnit.gas
            // Every unit gets the same rule objects, in reverse of the force's order. The rules
            // list must be filled above first, or the units would get none.
            scUnit.rules.addAll(rules.reversed())
        }
        primaryCost = minerals.toString()
        // For example, units at 30/0 and 45/10 minerals/gas give "75" and "10"; a total gas of
        // zero leaves this null.
        secondaryCost = if (gas > 0) gas.toString() else null
    }
}
