/*
 * Builds an Age of Sigmar force from a parsed roster: each roster force becomes a
 * WAOSForceComponent subdivision, and primaryCost is summed from their points once at
 * construction. Secondary and tertiary costs stay null.
 */
package com.selvivia.forcesmodels.warhammerageofsigmar

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.RosterSummaryDetail
import com.selvivia.forcesmodels.SubdivisionInterface

class WAOSForce @Throws(Exception::class) constructor(override val roster: RosterVO) : ForceInterface, GameSystemIdentifiableInterface{
    override val gameSystem: GameSystem = GameSystem.warhammerAgeOfSigmar

    override var primaryCost: Int
    override var secondaryCost: Int? = null
    override var tertiaryCost: Int? = null
    /**
     * A roster with null forces gives an empty list, leaving primaryCost at 0.
     */
    override val subdivisions: List<SubdivisionInterface> = roster.forces?.map {
        WAOSForceComponent(
            it
        )
    } ?: emptyList()

    // Every subdivision is built as a WAOSForceComponent above
    val subForces: List<WAOSForceComponent>
        get() = subdivisions as List<WAOSForceComponent>

    override fun name(): String {
        return roster.name
    }

    /**
     * Runs after subdivisions is set because it follows it in declaration order; components worth
     * 100 and 250 give 350.
     */
    init {
        primaryCost = 0
        for (subForce in subForces) {
            primaryCost += subForce.points
        }
    }

    override fun getRosterSummary(detail: RosterSummaryDetail): String{
        return super<ForceInterface>.getRosterSummary(detail)
    }
}
