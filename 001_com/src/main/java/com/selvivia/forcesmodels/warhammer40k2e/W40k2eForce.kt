/*
 * Wraps a parsed roster as a force. Each roster force becomes a W40k2eArmyList, and the
 * constructor adds their points into primaryCost. The secondary and tertiary costs stay null.
 */
package com.selvivia.forcesmodels.warhammer40k2e

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterSummaryDetail
import com.selvivia.forcesmodels.SubdivisionInterface

class W40k2eForce(override val roster: RosterVO) : ForceInterface {
    override val gameSystem: GameSystem = GameSystem.warhammer40k2ndEdition

    override fun name(): String = roster.name
    override var primaryCost: Int = 0
    override var secondaryCost: Int? = null
    override var tertiaryCost: Int? = null

    override val subdivisions: List<SubdivisionInterface> = roster.forces?.map { W40k2eArmyList(it) } ?: emptyList()

    /**
     * The cast holds because subdivisions is built only from W40k2eArmyList. A roster without
     * forces gives an empty list and a primaryCost of 0.
     */
    val armyLists: List<W40k2eArmyList>
        get() = subdivisions as List<W40k2eArmyList>

    init {
        for (armyList in armyLists) {
            primaryCost += armyList.points
        }
    }
}
