/*
 * Builds a fleet from a parsed roster, turning each roster force into a BFGSquadron and summing
 * squadron points into primaryCost once, at construction.
 */
package com.selvivia.forcesmodels.battlefleetgothic

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.RosterSummaryDetail
import com.selvivia.forcesmodels.SubdivisionInterface

class BFGForce @Throws(Exception::class) constructor(override val roster: RosterVO) :
    ForceInterface, GameSystemIdentifiableInterface {

    override val gameSystem: GameSystem = GameSystem.battlefleetGothic

    override var primaryCost: Int = 0
    override var secondaryCost: Int? = null
    override var tertiaryCost: Int? = null

    /**
     * A roster with null forces yields no squadrons and a primaryCost of 0.
     */
    override val subdivisions: List<SubdivisionInterface> =
        roster.forces?.map { BFGSquadron(it) } ?: listOf()

    /**
     * The cast holds because subdivisions is filled only with BFGSquadron.
     */
    @Suppress("UNCHECKED_CAST")
    val squadrons: List<BFGSquadron>
        get() = this.subdivisions as List<BFGSquadron>

    override fun name(): String = roster.name

    /**
     * Declared after subdivisions, so it runs once the squadrons exist.
     */
    init {
        for (it in squadrons) primaryCost += it.points
    }

    override fun getRosterSummary(detail: RosterSummaryDetail): String =
        bfgRosterSummary(this, detail)
}
