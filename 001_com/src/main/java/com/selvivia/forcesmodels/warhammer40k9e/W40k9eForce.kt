/*
 * Builds a roster into detachments, one per roster force, and sums their points into primaryCost.
 * It also reads power and command points from the roster's costs into secondaryCost and
 * tertiaryCost.
 */
package com.selvivia.forcesmodels.warhammer40k9e

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RosterSummaryDetail
import com.selvivia.forcesmodels.SubdivisionInterface

class W40k9eForce @Throws(Exception::class) constructor(override val roster: RosterVO):
    ForceInterface,
    GameSystemIdentifiableInterface
{
    override val gameSystem: GameSystem = GameSystem.warhammer40k9thEdition

    override fun getRosterSummary(detail: RosterSummaryDetail): String
    {
        return super.getRosterSummary(detail)
    }

    // Casts subdivisions, which is filled only with W40k9eDetachment instances below.
    val detachments
        get() = this.subdivisions as List<W40k9eDetachment>

    override var primaryCost: Int = 0
    override var secondaryCost: Int? = null
    override var tertiaryCost: Int? = null

    override fun name(): String
    {
        return roster.name
    }

    // Declared before the init block, so it is already filled when init reads detachments.
    override val subdivisions: List<SubdivisionInterface> = roster.forces?.map {
        W40k9eDetachment(it)
    } ?: listOf()

    init
    {
        detachments.forEach {
            primaryCost = primaryCost.plus(it.points)
        }

        // Cost values are parsed as a float and then truncated, so "12.0" gives 12 and "7.5" gives
        // 7. An unparsable value is swallowed and leaves that cost null. Only the command points
        // name is trimmed before comparing.
        roster.costs?.forEach { cost ->
            if (cost.name.trim() == Keys.Warhammer40k9e.Costs.commandPointsKey)
            {
                try
                {
                    tertiaryCost = cost.value.toFloat().toInt()
                }
                catch (ignored: Throwable) { }
            }
            else if (cost.name == Keys.Warhammer40k9e.Costs.powerKey)
            {
                try
                {
                    secondaryCost = cost.value.toFloat().toInt()
                }
                catch (ignored: Throwable) { }
            }
        }
    }
}
