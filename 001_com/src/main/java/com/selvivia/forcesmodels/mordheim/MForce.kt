/*
 * Wraps a parsed roster as a Mordheim force: each roster force becomes a warband, and their gold
 * crowns and ratings are summed into the force costs during construction.
 */
package com.selvivia.forcesmodels.mordheim

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterSummaryDetail
import com.selvivia.forcesmodels.SubdivisionInterface

class MForce(override val roster: RosterVO): ForceInterface {
    override val subdivisions: List<SubdivisionInterface>
    override val gameSystem = GameSystem.mordheim
    override var primaryCost: Int = 0
    override var secondaryCost: Int? = null
    override var tertiaryCost: Int? = null
    val warbands: List<MWarband>
        get() = subdivisions as List<MWarband>

    override fun name(): String = roster.name

    override fun getRosterSummary(detail: RosterSummaryDetail): String {
        return super.getRosterSummary(detail)
    }

    init {
        subdivisions = roster.forces?.map {
            MWarband(it)
        } ?: listOf()
        // Sum the costs of all warbands into the force totals
        warbands.forEach {
            primaryCost += it.goldCrowns
            // Starts from null, so with no warbands the secondary cost stays null; two warbands
            // rated 50 and 70 give 120.
            secondaryCost = (secondaryCost ?: 0) + it.warbandRating
        }
    }
}
