/*
 * Builds a Middle-earth force from a parsed roster. It wraps each roster force in an
 * MEForceComponent and adds their points into primaryCost during construction. Only an exact match
 * on the War of the Rohirrim system name selects that game system; any other name falls back to
 * plain Middle-earth.
 */
package com.selvivia.forcesmodels.middleearth

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.SubdivisionInterface

class MEForce(override val roster: RosterVO) : ForceInterface {

    override val gameSystem: GameSystem =
            if (roster.gameSystemName == "Middle-Earth Strategy Battle Game v2 - War of the Rohirrim") GameSystem.middleEarthWarOfTheRohirrim
            else GameSystem.middleEarth

    override var primaryCost: Int = 0
    override var secondaryCost: Int? = null
    override var tertiaryCost: Int? = null

    override fun name(): String {
        return roster.name
    }

    override val subdivisions: List<SubdivisionInterface> =
        roster.forces?.map { MEForceComponent(it) } ?: emptyList()

    val subForces: List<MEForceComponent>
        get() {
            return subdivisions as List<MEForceComponent>
        }

    /**
     * This must stay below the subdivisions declaration, because initialisers run in source order
     * and subForces reads that list.
     */
    init {
        subForces.forEach {
            primaryCost += it.points
        }
    }
}
