/*
 * Wraps a roster as a Kill Team 3e force, turning each roster force into a KT3eFireTeam and
 * summing their points into primaryCost once at construction.
 */
package com.selvivia.forcesmodels.killteam3e

import androidx.compose.runtime.internal.StabilityInferred
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterSummaryDetail
import com.selvivia.forcesmodels.SubdivisionInterface

@StabilityInferred(parameters = 0)
class KT3eForce(override val roster: RosterVO) : ForceInterface {

    override val gameSystem = GameSystem.killTeam3rdEdition
    override var primaryCost = 0
    override var secondaryCost: Int? = null
    override var tertiaryCost: Int? = null
    override val subdivisions : List<SubdivisionInterface>

    /**
     * This cast holds because init fills subdivisions only with KT3eFireTeam objects.
     */
    val fireTeams : List<KT3eFireTeam>
        get() = subdivisions as List<KT3eFireTeam>

    init {
        subdivisions = roster.forces?.map {
            KT3eFireTeam(it)
        } ?: emptyList()

        // This must run after subdivisions is assigned, since fireTeams reads it; a roster with no
        // forces leaves primaryCost at 0.
        fireTeams.forEach {
            primaryCost += it.points
        }
    }

    override fun name() = roster.name
}
