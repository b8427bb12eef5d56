/*
 * Builds the force view of a roster: each of its forces becomes an AISquadron, and primaryCost is
 * the sum of their points.
 */
package com.selvivia.forcesmodels.aeronauticaimperialis

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.RosterSummaryDetail
import com.selvivia.forcesmodels.SubdivisionInterface

class AIForce(override val roster: RosterVO): ForceInterface, GameSystemIdentifiableInterface {

    override val gameSystem = GameSystem.aeronauticaImperialis

    override var primaryCost = 0
    override var secondaryCost: Int? = null
    override var tertiaryCost: Int? = null

    /**
     * Declared above init so it is filled before the cost loop runs. A null forces list gives no
     * squadrons and a cost of 0.
     */
    override val subdivisions: List<SubdivisionInterface> = roster.forces?.map { AISquadron(it) } ?: listOf()

    val squadrons: List<AISquadron>
        get() {
            // The cast holds because every subdivision is built as an AISquadron.
            return subdivisions as List<AISquadron>
        }

    init {
        //  Accumulate points costs for units
        for (s in squadrons) {
            primaryCost += s.points
        }
    }

    override fun name(): String {
        return roster.name
    }

    override fun getRosterSummary(detail: RosterSummaryDetail): String {
        return super<ForceInterface>.getRosterSummary(detail)
    }

}
