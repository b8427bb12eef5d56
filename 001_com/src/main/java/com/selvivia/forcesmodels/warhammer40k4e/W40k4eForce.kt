/*
 * Builds a roster's force model. Each roster force becomes a detachment, their points are summed
 * into the primary cost, and the roster's cost entries supply command points and power. The
 * subdivisions initializer runs before the init block because it is declared above it.
 */
package com.selvivia.forcesmodels.warhammer40k4e

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RosterSummaryDetail
import com.selvivia.forcesmodels.SubdivisionInterface

class W40k4eForce(override val roster: RosterVO) : ForceInterface, GameSystemIdentifiableInterface {
    override fun name(): String = roster.name

    override val gameSystem: GameSystem = GameSystem.warhammer40k4thEdition

    override var primaryCost: Int = 0
    override var secondaryCost: Int? = null
    override var tertiaryCost: Int? = null

    override val subdivisions: List<SubdivisionInterface> = roster.forces?.map { W40k4eDetachment(it) } ?: listOf()

    fun getDetachments(): List<W40k4eDetachment> {
        // Unchecked cast that relies on subdivisions being built only from W40k4eDetachment
        // instances above.
        return subdivisions as List<W40k4eDetachment>
    }

    init {
        // Points
        getDetachments().forEach { d ->
            primaryCost += d.points
        }

        (roster.costs ?: mutableListOf()).forEach {
            if(it.name.trim() == Keys.Warhammer40k4e.Costs.commandPointsKey) {
                try {
                    // The value is parsed as a float and then truncated, so "3.0" gives 3 and
                    // "2.9" gives 2. A later matching entry overwrites an earlier one.
                    tertiaryCost = it.value.toFloat().toInt()
                } catch(ex: Throwable) {} // Unparsable values are ignored
            }
            else if(it.name == Keys.Warhammer40k4e.Costs.powerKey) {
                try {
                    secondaryCost = it.value.toFloat().toInt()
                } catch(ex: Throwable) {} // Unparsable values are ignored
            }
        }
    }
}
