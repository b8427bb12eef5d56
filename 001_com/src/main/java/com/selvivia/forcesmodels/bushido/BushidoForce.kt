/*
 * Wraps a RosterVO as a Bushido force, building one BushidoWarband per roster force and summing
 * their rice into primaryCost once at construction.
 */
package com.selvivia.forcesmodels.bushido

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.RosterSummaryDetail
import com.selvivia.forcesmodels.SubdivisionInterface

class BushidoForce(override val roster: RosterVO) : ForceInterface, GameSystemIdentifiableInterface
{
    override fun name(): String
    {
        return roster.name
    }

    override fun getRosterSummary(detail: RosterSummaryDetail): String
    {
        return super.getRosterSummary(detail)
    }

    override val gameSystem get() = GameSystem.bushido
    override var primaryCost = 0
    override var secondaryCost: Int? = null
    override var tertiaryCost: Int? = null

    // Runs before the init below, which reads it; a roster without forces yields no warbands and a
    // primaryCost of 0.
    override val subdivisions: List<SubdivisionInterface> = roster.forces?.map { BushidoWarband(it) } ?: emptyList()

    val warbands get() = subdivisions as List<BushidoWarband>

    init {
        // Warbands of 40 and 35 rice give 75.
        warbands.forEach { primaryCost += it.rice }
    }
}
