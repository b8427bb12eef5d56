/*
 * Wraps a parsed roster as a force, choosing the edition from the roster's game system name and
 * building one detachment per top-level force. The constructor then totals points from those
 * detachments into primaryCost and takes command points from the roster costs as tertiaryCost.
 */
package com.selvivia.forcesmodels.warhammerthehorusheresy

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.SubdivisionInterface

class WHH2eForce(override val roster: RosterVO): ForceInterface, GameSystemIdentifiableInterface {
    override val gameSystem: GameSystem = GameSystem.warhammerTheHorusHeresy2ndEdition
    /**
     * Only an exact match on this name selects third edition; any other value falls back to second
     * edition.
     */
    val version: HHVersion = if (this.roster.gameSystemName == "Horus Heresy 3rd Edition") HHVersion.THIRD_EDITION else HHVersion.SECOND_EDITION

    //special handling for different editions -- evaluate the game system name
    override val subdivisions: List<SubdivisionInterface> = roster.forces?.map { WHH2eDetachment(it, version) } ?: listOf()
    override var primaryCost: Int = 0
    override var secondaryCost: Int? = null
    override var tertiaryCost: Int? = null

    init {
        this.detachments.forEach { d ->
            this.primaryCost += d.points
        }

        this.roster.costs?.forEach { c ->
            if (c.name == Keys.WarhammerTheHorusHeresy.Costs.commandPointsKey) {
                try {
                    // A value that fails to parse as an integer leaves tertiaryCost as it was.
                    this.tertiaryCost = c.value.toInt()
                }
                catch (ex: Throwable) {
                    //no-op
                }
            }
        }
    }

    val detachments: List<WHH2eDetachment>
        get() = this.subdivisions as List<WHH2eDetachment>

    override fun name(): String {
        return this.roster.name
    }
}
