package com.selvivia.forcesmodels.warcry

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterSummaryDetail
import com.selvivia.forcesmodels.SubdivisionInterface

/**
 * Forces model for Warcry.
 * Provides logic and computations relevant to the Warcry version of a Forces object.
 *
 * @param roster The RosterVO object upon which to base this Forces object.
 *
 */
class WCForce(override val roster: RosterVO) : ForceInterface {

	override val gameSystem: GameSystem = GameSystem.warcry
	override var primaryCost: Int = 0
	override var secondaryCost: Int? = null
	override var tertiaryCost: Int? = null

	override val subdivisions: List<SubdivisionInterface>

	/**
	 * This unchecked cast holds because init fills subdivisions only with WCWarband.
	 */
	val warbands: List<WCWarband>
		get() = subdivisions as List<WCWarband>

	override fun name(): String = roster.name

	override fun getRosterSummary(detail: RosterSummaryDetail): String {
		return super.getRosterSummary(detail)
	}

	/**
	 * Runs after primaryCost is set to 0 above, so the sum is not reset afterwards.
	 */
	init {
		// A roster with no forces gives an empty list and a cost of 0.
		subdivisions = roster.forces?.map { WCWarband(it) } ?: listOf()

		// The total of warband points, e.g. 300 + 500 = 800.
		warbands.forEach { primaryCost += it.points }
	}

}
