/*
 * Wraps a parsed roster as a Dropfleet Commander force. Each roster force becomes a DFCFleet
 * subdivision, and the primary cost is summed once from the fleets' points during construction.
 */
package com.selvivia.forcesmodels.dropfleetcommander

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.SubdivisionInterface

class DFCForce(override val roster: RosterVO) : ForceInterface,GameSystemIdentifiableInterface {
    override val gameSystem: GameSystem = GameSystem.dropfleetCommander

    override var primaryCost: Int = 0
    override var secondaryCost: Int? = null
    override var tertiaryCost: Int? = null

    override val subdivisions: List<SubdivisionInterface> =
        roster.forces?.map { DFCFleet(it) } ?: listOf()

    /**
     * The unchecked cast holds because subdivisions is built only from DFCFleet instances.
     */
    @Suppress("UNCHECKED_CAST")
    val fleets: List<DFCFleet>
        get() = subdivisions as List<DFCFleet>

    override fun name(): String = roster.name

    /**
     * This must stay below the subdivisions initializer, since initializers and init blocks run in
     * declaration order.
     */
    init {
        fleets.forEach { primaryCost += it.points }
    }

}
