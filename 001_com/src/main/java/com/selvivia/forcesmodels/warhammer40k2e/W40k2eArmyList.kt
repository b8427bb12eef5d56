/*
 * Builds one army list from a parsed force. Each selection becomes a W40k2eUnit, and each force
 * rule becomes a GenericRule. The init block then totals the unit points into points and
 * primaryCost. Kotlin runs the property initialisers in declaration order, so units and rules
 * exist before init uses them.
 */
package com.selvivia.forcesmodels.warhammer40k2e

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.SelectionInterface
import com.selvivia.forcesmodels.SubdivisionInterface

class W40k2eArmyList(override var force: ForceVO) : SubdivisionInterface, GameSystemIdentifiableInterface {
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
    /**
     * A null selections list gives an empty unit list, so points and primaryCost come out as 0.
     */
    override var units: List<GenericUnit> = force.selections?.map { W40k2eUnit(it) }?.toMutableList() ?: mutableListOf()
    override val selections: List<SelectionInterface> = arrayListOf()

    override var rules: MutableList<RuleInterface> = arrayListOf()
    override val gameSystem: GameSystem = GameSystem.warhammer40k2ndEdition
    override var subdivisions: List<SubdivisionInterface> = emptyList()

    var points: Int = 0
    val forceAbilities: List<AbilityInterface> = arrayListOf()

    init {
        force.rules?.forEach {
            rules.add(GenericRule(it, gameSystem))
        }
        // The cast holds while init runs because units was just built only from W40k2eUnit
        // instances.
        units.forEach {
            (it as W40k2eUnit).let { u ->
                points += u.points
                // Each unit gets the whole force rule list added after its own rules, in reverse
                // of the force's order.
                u.rules.addAll(rules.reversed())
                if (forceAbilities.isNotEmpty()) {
                    u.addForceAbilities(forceAbilities)
                }
            }
        }
        // For example, units worth 50 and 75 points give points 125 and primaryCost "125".
        primaryCost = points.toString()
    }
}
