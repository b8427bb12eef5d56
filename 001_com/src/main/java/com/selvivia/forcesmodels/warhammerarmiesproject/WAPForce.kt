/*
 * Wraps a parsed roster as a Warhammer Armies Project force: each roster force becomes a
 * WAPForceComponent detachment, the detachments double as the generic subdivisions, and the
 * primary cost is their points summed once at construction.
 */
package com.selvivia.forcesmodels.warhammerarmiesproject

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.RosterSummaryDetail
import com.selvivia.forcesmodels.SubdivisionInterface

class WAPForce (override val roster: RosterVO): ForceInterface, GameSystemIdentifiableInterface
{
	override val subdivisions: List<SubdivisionInterface>
		get() = detachments

	override val gameSystem: GameSystem = GameSystem.warhammerArmiesProject
	// A roster with null forces gives an empty list, which leaves primaryCost at 0.
	val detachments: List<WAPForceComponent> = roster.forces?.map { WAPForceComponent(it) } ?: emptyList()
	override var primaryCost: Int = 0
	override var secondaryCost: Int? = null
	override var tertiaryCost: Int? = null

	override fun name(): String
	{
		return roster.name
	}

	init {
		detachments.forEach { primaryCost += it.points }
	}

	override fun getRosterSummary(detail: RosterSummaryDetail): String {
		return super.getRosterSummary(detail)
	}
}
