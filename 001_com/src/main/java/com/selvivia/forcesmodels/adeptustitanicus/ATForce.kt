/*
 * Wraps a parsed roster as an Adeptus Titanicus force. Each roster force becomes a battlegroup
 * subdivision, and the primary cost is the sum of their points, taken once at construction.
 * Secondary and tertiary costs stay null.
 */
package com.selvivia.forcesmodels.adeptustitanicus

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.RosterSummaryDetail
import com.selvivia.forcesmodels.SubdivisionInterface

class ATForce @Throws(Exception::class) constructor(override val roster: RosterVO) : ForceInterface,
    GameSystemIdentifiableInterface {
    override val gameSystem: GameSystem = GameSystem.adeptusTitanicus
    override var primaryCost: Int = 0
    override var secondaryCost: Int? = null
    override var tertiaryCost: Int? = null
    /**
     * A null forces list gives no battlegroups and a primary cost of 0.
     */
    override val subdivisions: List<SubdivisionInterface> =
        roster.forces?.map { ATBattlegroup(it) }.orEmpty()

    override fun getRosterSummary(detail: RosterSummaryDetail): String {
        return super.getRosterSummary(detail)
    }

    override fun name(): String {
        return roster.name
    }

    /**
     * This block must stay after subdivisions is set, because initializers run in textual order.
     * Battlegroups of 300 and 450 points give 750, which is not recomputed later.
     */
    init {
        battlegroups.forEach {
            primaryCost += it.points
        }
    }

    /**
     * The cast holds because every subdivision is built as an ATBattlegroup.
     */
    @Suppress("UNCHECKED_CAST")
    val battlegroups: List<ATBattlegroup>
        get() = subdivisions as List<ATBattlegroup>
}
