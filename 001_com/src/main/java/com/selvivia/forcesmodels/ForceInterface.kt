package com.selvivia.forcesmodels

import com.selvivia.bsparse.vo.rosters.RosterVO

interface ForceInterface {
    open fun name(): String {
        return ""
    }
    fun getSubdivisions(): List<SubdivisionInterface>
    fun getGameSystem(): GameSystem    
    fun getPrimaryCost(): Int
    fun getSecondaryCost(): Int?
    fun getTertiaryCost(): Int?
    fun getRoster(): RosterVO
    /**
     * Only Brief and Medium have their own helpers; Default and any other level produce the full
     * listing below.
     */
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
                    appendLine("Army: ${getRoster().name}")
                    appendLine("Game System: ${getGameSystem().name}")

                    appendLine("${getGameSystem().primaryCostName()}: ${this@ForceInterface.getPrimaryCost()}")

                    // A secondary cost is printed only when the game system defines one and this
                    // force reports a non-null value.
                    if (getGameSystem().hasSecondaryCost()) {
                        this@ForceInterface.getSecondaryCost()?.let { secondaryCost ->
                            appendLine("${getGameSystem().secondaryCostName()}: $secondaryCost")
                        }
                    }
                    // A force with no subdivisions prints no forces header at all.
                    if (this@ForceInterface.getSubdivisions().isNotEmpty()) {
                        appendLine()
                        appendLine("=== FORCES ===")

                        this@ForceInterface.getSubdivisions().forEach { subdivision ->
                            appendLine("${subdivision.getEffectiveName()}: ${subdivision.getUnits().size} units")
                        }
                    }
                }
            }
        }
    }
}
