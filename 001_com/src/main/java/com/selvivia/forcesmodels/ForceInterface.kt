/*
 * Defines what a parsed force exposes: its subdivisions, game system, costs and source roster,
 * plus a text summary built from them. getRosterSummary hands Brief and Medium to helper
 * functions. Any other detail level builds a header with army name, system and primary cost, then
 * optional secondary cost and a per-subdivision unit count.
 */
package com.selvivia.forcesmodels

import com.selvivia.bsparse.vo.rosters.RosterVO

interface ForceInterface {
    /**
     * Defaults to an empty string unless an implementer overrides it.
     */
    open fun name(): String {
        return ""
    }
    val subdivisions: List<SubdivisionInterface>
    val gameSystem: GameSystem
    val primaryCost: Int
    val secondaryCost: Int?
    val tertiaryCost: Int?
    val roster: RosterVO
    fun getRosterSummary(detail: RosterSummaryDetail = RosterSummaryDetail.Default): String {
        return when (detail) {
            RosterSummaryDetail.Brief -> {
                briefRosterSummary(this)
            }
            RosterSummaryDetail.Medium -> {
                mediumRosterSummary(this)
            }
            else -> {
                buildString {
                    appendLine("=== ROSTER SUMMARY ===")
                    appendLine("Army: ${roster.name}")
                    appendLine("Game System: ${gameSystem.name}")

                    appendLine("${gameSystem.primaryCostName()}: ${this@ForceInterface.primaryCost}")

                    // The secondary cost line appears only when the game system reports such a
                    // cost and this force's value is non-null.
                    if (gameSystem.hasSecondaryCost()) {
                        this@ForceInterface.secondaryCost?.let { secondaryCost ->
                            appendLine("${gameSystem.secondaryCostName()}: $secondaryCost")
                        }
                    }
                    // The forces section is left out when there are no subdivisions; one
                    // subdivision with 3 units adds "Name: 3 units".
                    if (this@ForceInterface.subdivisions.isNotEmpty()) {
                        appendLine()
                        appendLine("=== FORCES ===")

                        this@ForceInterface.subdivisions.forEach { subdivision ->
                            appendLine("${subdivision.effectiveName}: ${subdivision.units.size} units")
                        }
                    }
                }
            }
        }
    }
}
