/*
 * Wraps a Blood Bowl roster: each force in it becomes a BBTeam subdivision, and init sums the
 * teams' points into primaryCost. A null forces list gives no teams and a cost of 0.
 */
package com.selvivia.forcesmodels.bloodbowl

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterSummaryDetail
import com.selvivia.forcesmodels.SubdivisionInterface

class BBForce(override val roster: RosterVO) : ForceInterface {

    override fun name(): String = roster.name

    override val gameSystem: GameSystem = GameSystem.bloodBowl

    override val subdivisions: List<SubdivisionInterface> = roster.forces?.map {BBTeam(it) } ?: emptyList()

    override fun getRosterSummary(detail: RosterSummaryDetail) = super.getRosterSummary(detail)

    override var primaryCost: Int = 0
    override var secondaryCost: Int? = null
    override var tertiaryCost: Int? = null

    val teams: List<BBTeam>
        get() = this.subdivisions as List<BBTeam>

    init {
        // Works because subdivisions is declared above this block and is initialised first.
        this.teams.forEach { team: BBTeam -> this.primaryCost += team.points }
    }
}
