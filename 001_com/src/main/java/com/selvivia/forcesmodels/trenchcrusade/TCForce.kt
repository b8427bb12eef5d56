/*
 * Wraps a roster as a Trench Crusade force and turns each of its forces into a warband.
 * Construction then totals the warbands' ducats and glory points into the force's costs.
 */
package com.selvivia.forcesmodels.trenchcrusade

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterSummaryDetail
import com.selvivia.forcesmodels.SubdivisionInterface

class TCForce(override val roster: RosterVO) : ForceInterface {
    override val gameSystem: GameSystem = GameSystem.trenchCrusade
    override var primaryCost: Int = 0
    override var secondaryCost: Int? = null
    override var tertiaryCost: Int? = null
    /**
     * This must stay above the init block, because property initializers run in declaration order
     * and init reads the warbands built here.
     */
    override val subdivisions: List<SubdivisionInterface> = roster.forces?.map {
        TCWarband(it)
    } ?: listOf()
    override fun getRosterSummary(detail: RosterSummaryDetail): String {
        return super.getRosterSummary(detail)
    }

    override fun name(): String {
        return roster.name
    }

    val warbands: List<TCWarband>
        get() = subdivisions as List<TCWarband>

    /**
     * Example: warbands worth 50 and 30 ducats with 2 and 1 glory give primaryCost 80 and
     * secondaryCost 3. With no warbands, secondaryCost stays null.
     */
    init {
        warbands.forEach {
            primaryCost += it.ducats
            secondaryCost = (secondaryCost ?: 0) + it.gloryPoints
        }
    }

}
