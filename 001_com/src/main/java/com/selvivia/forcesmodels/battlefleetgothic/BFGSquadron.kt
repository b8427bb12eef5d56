/*
 * Builds a squadron from a parsed force by turning its model, unit and upgrade selections into
 * `BFGUnit`s and totalling their points into `primaryCost`. Name, type, id and rules all come from
 * the force.
 */
package com.selvivia.forcesmodels.battlefleetgothic

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.SelectionInterface
import com.selvivia.forcesmodels.SubdivisionInterface

class BFGSquadron @Throws(Exception::class) constructor(force: ForceVO) : SubdivisionInterface, GameSystemIdentifiableInterface {

    override val name: String
        get() = force.name
    override val type: String
        get() = force.catalogueName
    override var primaryCost: String = "0"
    override var tertiaryCost: String? = null
    override var force: ForceVO = force
    override fun subfactionDisplayName(): String? = null
    override var subfaction: SelectionInterface? = null
    override var units: MutableList<GenericUnit> = mutableListOf()
    override val selections: MutableList<SelectionInterface> = mutableListOf()
    override val gameSystem: GameSystem
        get() = GameSystem.battlefleetGothic
    internal var points: Int = 0

    init {
        // Selections of any other type are dropped, and a null selection list yields no units.
        units = force.selections?.filter { it.type == "model" || it.type == "unit" || it.type  == "upgrade"}?.map { BFGUnit(it) }?.toMutableList() ?: mutableListOf()

        // The cast holds because every unit was just built as a `BFGUnit`; units worth 40 and 60
        // give `points` 100.
        units.forEach { points += (it as BFGUnit).points }

        // Set only here, so units added later don't change the cost.
        primaryCost = "$points"

    }

    val id: String
        get() = force.id

    private val _subdivisions: MutableList<SubdivisionInterface> = mutableListOf()
    override var subdivisions: List<SubdivisionInterface> = emptyList()
        get() = _subdivisions.toList()
        set(subdivs) { field = subdivs }

    /**
     * Each rule is wrapped in a `GenericRule`, and a null rule list becomes empty.
     */
    override var rules: List<RuleInterface> =
        force.rules?.mapNotNull { GenericRule(it, GameSystem.battlefleetGothic) }.orEmpty()
}
