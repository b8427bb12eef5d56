/*
 * Builds a StarCraft force from a roster by wrapping each roster force in a warband. The warbands'
 * minerals and gas are totalled once, at construction, into the primary and secondary costs.
 */
package com.selvivia.forcesmodels.starcraft

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterSummaryDetail
import com.selvivia.forcesmodels.SubdivisionInterface

class SCForce (override val roster: RosterVO): ForceInterface {
    override val subdivisions: List<SubdivisionInterface> = roster.forces?.map {force -> SCWarband(force)} ?: emptyList()
    override val gameSystem: GameSystem = GameSystem.starcraft
    override var primaryCost = 0
    override var secondaryCost: Int? = null
    override var tertiaryCost: Int? = null

    val warbands: List<SCWarband>
        get() = subdivisions as List<SCWarband>

    /**
     * This runs after subdivisions is set, so the cast in warbands holds. With no warbands
     * secondaryCost stays null; otherwise it starts at 0, so gas of 0 and 25 gives 25.
     */
    init {
        // Sum minerals and gas over all warbands
        for (warband in warbands) {
            primaryCost += warband.minerals
            secondaryCost = (secondaryCost ?: 0) + warband.gas
        }
    }

    override fun name(): String {
        return roster.name
    }

    override fun getRosterSummary(detail: RosterSummaryDetail): String {
        return super.getRosterSummary(detail)
    }
}
