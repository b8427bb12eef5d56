/*
 * Wraps a parsed roster as a Kill Team second-edition force, creating one KT2eFireTeam per roster
 * force and summing their points into primaryCost.
 */
package com.selvivia.forcesmodels.killteam2e

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.SubdivisionInterface

class KT2eForce(roster: RosterVO) : ForceInterface {
    override val roster: RosterVO = roster
    override val gameSystem: GameSystem = GameSystem.killTeam2ndEdition
    override var primaryCost = 0
    override var secondaryCost: Int? = null
    override var tertiaryCost: Int? = null

    override val subdivisions: List<SubdivisionInterface> = (roster.forces?.map { KT2eFireTeam(it) } ?: emptyList())

    val fireTeams: List<KT2eFireTeam>
        get() = (subdivisions as List<KT2eFireTeam>)

    override fun name(): String {
        return roster.name
    }

    /**
     * Runs after subdivisions is initialised because it is declared later; two fire teams of 30
     * and 45 points give primaryCost 75.
     */
    init {
        fireTeams.forEach { fireTeam ->
            primaryCost += fireTeam.points
        }
    }

}
