/*
 * Builds a whole roster model by turning every top-level force into an HHLIDetachment and summing
 * their points and break points into primaryCost and secondaryCost. Any roster-level cost entry
 * with a matching name then replaces the sum, but only if its value parses as an Int.
 * getRosterSummary hands Brief and Medium detail to shared summary functions. For any other detail
 * it writes a full text listing of each detachment with its units, models and weapons.
 */
package com.selvivia.forcesmodels.warhammerlegionsimperialis

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RosterSummaryDetail
import com.selvivia.forcesmodels.SubdivisionInterface
import com.selvivia.forcesmodels.briefRosterSummary
import com.selvivia.forcesmodels.mediumRosterSummary

class HHLIForce(override val roster: RosterVO) : ForceInterface, GameSystemIdentifiableInterface {
    override val gameSystem = GameSystem.warhammerLegionsImperialis
    override var primaryCost: Int = 0
    override var secondaryCost: Int? = null
    override var tertiaryCost: Int? = null
    override val subdivisions: List<SubdivisionInterface>
    
    /**
     * The unchecked cast holds because init fills subdivisions only with HHLIDetachment instances.
     */
    @Suppress("UNCHECKED_CAST")
    val detachments: List<HHLIDetachment>
        get() = subdivisions as List<HHLIDetachment>

    override fun name(): String = roster.name
    
    init {
        subdivisions = roster.forces?.map { HHLIDetachment(it) } ?: emptyList()
        
        // Sum up points from all detachments
        detachments.forEach {
            primaryCost += it.points
            // Each break point is cut to an Int before it is added, so 1.5 and 2.5 give 1 + 2 = 3,
            // not 4. With no detachments, secondaryCost stays null.
            secondaryCost = (secondaryCost ?: 0) + it.breakPoint.toInt()
        }

        // Check for specific costs at roster level
        roster.costs?.forEach { c ->
            when(c.name) {
                Keys.WarhammerLegionsImperialis.Costs.pointsKey -> {
                    // A value that does not parse as an Int, such as "1000.0", is ignored and the
                    // summed total is kept.
                    c.value.toIntOrNull()?.let { primaryCost = it }
                }
                Keys.WarhammerLegionsImperialis.Costs.breakPointKey -> {
                    c.value.toIntOrNull()?.let { secondaryCost = it }
                }
            }
        }
    }

    override fun getRosterSummary(detail: RosterSummaryDetail): String {
        if (detail == RosterSummaryDetail.Brief) return briefRosterSummary(this)
        if (detail == RosterSummaryDetail.Medium) return mediumRosterSummary(this)

        val sb = StringBuilder()
        sb.appendLine("=== HORUS HERESY: LEGIONS IMPERIALIS ROSTER ===")
        // The army and force lines read only the first top-level force, so the names of later
        // forces are not shown here.
        val armyName = roster.forces?.firstOrNull()?.catalogueName ?: "Unknown"
        sb.appendLine("Army: $armyName")

        roster.forces?.firstOrNull()?.name?.let { forceName ->
            if (forceName.isNotBlank() && forceName != "unnamed") {
                sb.appendLine("Force: $forceName")
            }
        }
        
        sb.appendLine("Points: $primaryCost pts")
        // This line is left out only when secondaryCost is still null, meaning there are no
        // detachments and no usable roster break-point cost.
        secondaryCost?.let { sb.appendLine("Break Point: $it") }

        detachments.forEach { det ->
            sb.appendLine()
            sb.appendLine("=== ${det.name} ===")
            sb.appendLine("Points: ${det.points} pts")
            // The detachment break point prints as a Double, for example "3.0", while the roster
            // total above is an Int.
            sb.appendLine("Break Point: ${det.breakPoint}")
            
            det.units.forEach { genericUnit ->
                val unit = genericUnit as HHLIUnit
                sb.appendLine("• ${unit.name} (${unit.points} pts)")
                
                // List models grouped by name with their counts
                val allModels = unit.models
                if (allModels.isNotEmpty()) {
                    // Counts keep the order in which each name first appears, so Marine, Marine,
                    // Sergeant gives "2 Marine, Sergeant".
                    val modelCounts = allModels.groupingBy { it.name }.eachCount()
                    val modelsStr = modelCounts.entries.joinToString(", ") { (name, count) ->
                        if (count > 1) "$count $name" else name
                    }
                    sb.appendLine("  Models: $modelsStr")
                }
                
                if (unit.allWeapons.isNotEmpty()) {
                    sb.appendLine("  Weapons:")
                    unit.allWeapons.forEach { w ->
                        sb.appendLine("    - ${w.name}: ${w.range}\" ${w.dice} dice ${w.toHit} AP${w.ap}")
                        if (w.traits.isNotEmpty()) {
                            sb.appendLine("      Traits: ${w.traits}")
                        }
                    }
                }
            }
        }

        return sb.toString()
    }
}
