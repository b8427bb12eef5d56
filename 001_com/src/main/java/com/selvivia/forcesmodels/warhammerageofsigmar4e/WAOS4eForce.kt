/*
 * Wraps a parsed roster as an Age of Sigmar 4th Edition force, with one component per roster
 * force. The init block adds up the components' points and destiny points into the cost fields.
 * Property initializers run in declaration order, so subdivisions already holds every component
 * when the init block runs. getRosterSummary reads those components to build a brief, medium or
 * full text report.
 */
package com.selvivia.forcesmodels.warhammerageofsigmar4e

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.RosterSummaryDetail
import com.selvivia.forcesmodels.SubdivisionInterface
import com.selvivia.forcesmodels.briefRosterSummary
import com.selvivia.forcesmodels.mediumRosterSummary

/**
 * Force implementation for Warhammer Age of Sigmar 4th Edition
 */
class WAOS4eForce(override val roster: RosterVO) : ForceInterface, GameSystemIdentifiableInterface {

    override val gameSystem = GameSystem.warhammerAgeOfSigmar4thEdition
    /**
     * Starts at zero and is filled only by the init block, as the sum of component points.
     */
    override var primaryCost = 0
    /**
     * Stays null unless the components' destiny points add up to something other than zero.
     */
    override var secondaryCost: Int? = null
    override var tertiaryCost: Int? = null

    /**
     * One force component per force in the roster
     */
    override val subdivisions: List<SubdivisionInterface> = roster.forces?.map {
        // A roster whose forces are null gives an empty list, so both totals stay unset.
        WAOS4eForceComponent(it)
    } ?: emptyList()

    /**
     * The cast holds because subdivisions is built only from WAOS4eForceComponent objects.
     */
    @Suppress("UNCHECKED_CAST")
    val subForces: List<WAOS4eForceComponent>
        get() = subdivisions as List<WAOS4eForceComponent>

    override fun name(): String {
        return roster.name
    }

    init {
        subForces.forEach {
            primaryCost += it.points
        }
        // Example: destiny points of 2 and 1 give secondaryCost 3, while 0 and 0 leave it null
        // rather than 0.
        with (subForces.sumBy { it.destinyPoints }) {
            if (this != 0) { secondaryCost = this }
        }
    }

    override fun getRosterSummary(detail: RosterSummaryDetail): String {
        return when (detail) {
            RosterSummaryDetail.Brief -> briefRosterSummary(this)
            RosterSummaryDetail.Medium -> mediumRosterSummary(this)
            else -> {
                val sb = StringBuilder()

                // Roster header with faction and points
                sb.appendLine("=== AGE OF SIGMAR ROSTER ===")
                // The faction comes from the first force's catalogue only.
                val factionName = roster.forces?.firstOrNull()?.catalogueName ?: "Unknown"
                sb.appendLine("Army: $factionName")
                sb.appendLine("Points: $primaryCost pts")

                // Detail each force component
                subForces.forEach { forceComponent ->
                    sb.appendLine()
                    sb.appendLine("=== ${forceComponent.name} ===")

                    forceComponent.units.forEach { unitComponent ->
                        val unit = unitComponent as WAOS4eUnit
                        sb.appendLine("• ${unit.name} (${unit.points} pts)")

                        // Wounds
                        if (unit.wounds.isNotEmpty()) {
                            sb.appendLine("  Wounds: ${unit.wounds}")
                        }

                        // Attacks
                        val attacks = unit.allAttacks.take(3)
                        // Only the first three attacks are listed, and the line is left out when
                        // the unit has none.
                        if (attacks.isNotEmpty()) {
                            sb.appendLine("  Attacks: ${attacks.joinToString(", ") { it.name }}")
                        }

                        // Key abilities
                        val keyAbilities = unit.allAbilities.take(2)
                        // This line lists the first two abilities and is left out when the unit
                        // has none.
                        if (keyAbilities.isNotEmpty()) {
                            sb.appendLine("  Abilities: ${keyAbilities.joinToString(", ") { it.name }}")
                        }
                    }
                }

                sb.toString()
            }
        }
    }
}
