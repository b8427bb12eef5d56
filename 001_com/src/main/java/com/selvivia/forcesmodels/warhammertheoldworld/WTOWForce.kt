/*
 * Wraps a parsed roster as an Old World force whose subdivisions are WTOWForceComponent wrappers
 * of the roster's forces. Construction sums their points into primaryCost and leaves the other two
 * costs null.
 */
package com.selvivia.forcesmodels.warhammertheoldworld

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.SubdivisionInterface

/**
 * Wrapper for a "roster" entity
 */
internal class WTOWForce(override val roster: RosterVO) : ForceInterface, GameSystemIdentifiableInterface {

    override val gameSystem: GameSystem = GameSystem.warhammerTheOldWorld
    override val subdivisions: List<SubdivisionInterface> = roster.forces?.map {
        WTOWForceComponent(it)
    } ?: listOf()
    override var primaryCost: Int = 0
    override var secondaryCost: Int? = null
    override var tertiaryCost: Int? = null

    val detachments: List<WTOWForceComponent>
        /**
         * The unchecked cast holds because subdivisions is built only from WTOWForceComponent
         * instances.
         */
        @Suppress("UNCHECKED_CAST")
        get() = this.subdivisions as List<WTOWForceComponent>

    override fun name(): String {
        return this.roster.name
    }

    /**
     * This runs after the initializers above, so subdivisions is already filled; detachments of
     * 500 and 250 give 750.
     */
    init {
        for (detachment in this.detachments) {
            this.primaryCost += detachment.points
        }
    }
}
