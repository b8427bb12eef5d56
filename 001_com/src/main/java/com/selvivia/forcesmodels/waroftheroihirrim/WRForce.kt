/*
 * Builds one component for each force in the roster, or none if forces is null. Their points are
 * summed into the primary cost once, at construction, so later changes to a component do not
 * update it.
 */
package com.selvivia.forcesmodels.waroftheroihirrim

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterSummaryDetail
import com.selvivia.forcesmodels.SubdivisionInterface

class WRForce(
    override val roster: RosterVO
) : ForceInterface {
    override val gameSystem: GameSystem
        get() = GameSystem.middleEarthWarOfTheRohirrim

    override var primaryCost: Int = 0
    override var secondaryCost: Int? = null
    override var tertiaryCost: Int? = null
    override val subdivisions: List<SubdivisionInterface> = roster.forces?.map{
        WRForceComponent(it)
    } ?: emptyList()

    /**
     * This cast holds because every entry in subdivisions is built as a WRForceComponent.
     */
    val subForces: List<WRForceComponent>
        get() = subdivisions as List<WRForceComponent>

    init {
        // Depends on subdivisions already being set above, since initialisers and init blocks run
        // in declaration order.
        subForces.forEach{ primaryCost += it.points }
    }

    override fun name(): String {
        return roster.name
    }

    override fun getRosterSummary(detail: RosterSummaryDetail): String {
        return super.getRosterSummary(detail)
    }
}
