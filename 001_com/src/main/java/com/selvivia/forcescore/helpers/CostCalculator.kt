package com.selvivia.forcescore.helpers

import com.selvivia.bsparse.vo.CostVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.SubdivisionInterface

/**
 * Centralized cost calculation utility for Forces applications.
 * Provides consistent cost calculation logic across the application.
 */
object CostCalculator {

    /**
     * Represents aggregated costs for a force or selection.
     */
    data class CostSummary(
        val costs: Map<String, Double>,
        val primaryCost: Pair<String, Double>? = null
    ) {
        /**
         * A cost type that is absent counts as 0.0, never null.
         */
        fun getCost(type: String): Double = costs[type] ?: 0.0

        /**
         * Values are truncated, not rounded, so 12.9 pts shows as "12 pts". Returns an empty
         * string when there are no costs and no primary cost.
         */
        fun toDisplayString(): String {
            return if (primaryCost != null) {
                "${primaryCost.second.toInt()} ${primaryCost.first}"
            } else {
                costs.entries.joinToString(", ") { (type, value) ->
                    "${value.toInt()} $type"
                }
            }
        }
    }

    /**
     * Calculate total costs for a force including all nested selections and forces.
     * @param force The force VO to calculate costs for
     * @return CostSummary with aggregated costs by type
     */
    fun calculateForceCosts(force: ForceVO): CostSummary {
        // Only positive, parseable costs reach this map, so an empty force yields an empty map and
        // a null primary cost.
        val totalCosts = mutableMapOf<String, Double>()

        // Calculate costs from direct selections
        force.selections?.forEach { selection ->
            calculateSelectionCosts(selection, totalCosts)
        }

        // Calculate costs from nested forces
        force.forces?.forEach { nestedForce ->
            val nestedCosts = calculateForceCosts(nestedForce)
            // Each nested force's primary cost is dropped. Only its per-type totals are merged,
            // and the primary is chosen again from the combined map.
            nestedCosts.costs.forEach { (type, value) ->
                totalCosts[type] = (totalCosts[type] ?: 0.0) + value
            }
        }

        // The primary cost is chosen after all nesting is merged, so a type can win even if no
        // single child had it as primary.
        return CostSummary(totalCosts, determinePrimaryCostType(totalCosts))
    }

    /**
     * Calculate total costs for a subdivision and its contents.
     * @param subdivisions List of subdivisions to calculate costs for
     * @return CostSummary with aggregated costs by type
     */
    fun calculateSubdivisionCosts(subdivisions: List<SubdivisionInterface>): CostSummary {
        val totalCosts = mutableMapOf<String, Double>()

        // All subdivisions add into one shared map, so totals sum across the list. An empty list
        // gives an empty summary.
        subdivisions.forEach { subdivision ->
            calculateSubdivisionCostsRecursive(subdivision, totalCosts)
        }

        return CostSummary(totalCosts, determinePrimaryCostType(totalCosts))
    }

    private fun calculateSubdivisionCostsRecursive(
        subdivision: SubdivisionInterface,
        totalCosts: MutableMap<String, Double>
    ) {
        // Add costs from units directly in this subdivision
        subdivision.units.forEach { unit ->
            calculateSelectionCosts(unit.selection, totalCosts)
        }

        // Recursively process nested subdivisions
        subdivision.subdivisions.forEach { nestedSubdivision ->
            calculateSubdivisionCostsRecursive(nestedSubdivision, totalCosts)
        }
    }

    /**
     * Calculate costs for a unit including all its upgrades and options.
     * @param unit The generic unit to calculate costs for
     * @return CostSummary with aggregated costs by type
     */
    fun calculateUnitCosts(unit: GenericUnit): CostSummary {
        // The unit's own costs are added first, then every nested selection at any depth.
        val totalCosts = mutableMapOf<String, Double>()

        // Add base unit costs
        unit.selection.costs?.forEach { cost ->
            addCost(totalCosts, cost)
        }

        // Add costs from all wargear selections
        unit.selection.selections?.forEach { nestedSelection ->
            calculateSelectionCosts(nestedSelection, totalCosts)
        }

        return CostSummary(totalCosts, determinePrimaryCostType(totalCosts))
    }

    /**
     * Helper function to recursively calculate costs from a selection and its nested selections.
     */
    private fun calculateSelectionCosts(
        selection: SelectionVO,
        totalCosts: MutableMap<String, Double>
    ) {
        // Add costs from this selection
        selection.costs?.forEach { cost ->
            addCost(totalCosts, cost)
        }

        // Process nested selections
        selection.selections?.forEach { nestedSelection ->
            calculateSelectionCosts(nestedSelection, totalCosts)
        }
    }

    /**
     * Helper function to add a cost to the running total.
     */
    private fun addCost(totalCosts: MutableMap<String, Double>, cost: CostVO) {
        // A non-numeric value counts as zero. Zero and negative values are skipped, so a type
        // whose entries are all non-positive never appears in the totals.
        val value = cost.value.toDoubleOrNull() ?: 0.0
        // Only add positive costs
        if (value > 0) {
            totalCosts[cost.name] = (totalCosts[cost.name] ?: 0.0) + value
        }
    }

    /**
     * Determine which cost type should be treated as the primary/display cost.
     * Priority order: points variations, then first positive cost.
     */
    private fun determinePrimaryCostType(costs: Map<String, Double>): Pair<String, Double>? {
        // Priority order for primary cost
        val primaryTypes = listOf("pts", "points", "Points", "Pts", "pt")

        // Check for points variations first
        for (type in primaryTypes) {
            // Keys are matched exactly and case-sensitively, in list order. With pts=0 and
            // points=50 the result is ("points", 50.0).
            costs[type]?.let { value ->
                if (value > 0) {
                    // This returns from determinePrimaryCostType, not just from the let block.
                    return type to value
                }
            }
        }

        // Fall back to first non-zero cost
        return costs.entries.firstOrNull { it.value > 0 }?.let { it.key to it.value }
    }

    /**
     * Calculate percentage of a limit that has been used.
     * @param used The amount used
     * @param limit The total limit
     * @return Percentage as a double (0-100), or 0 if limit is 0
     */
    fun calculateCostPercentage(used: Double, limit: Double): Double {
        // The result is not clamped: 150 used of 100 gives 150.0. A zero or negative limit gives
        // 0.0.
        return if (limit > 0) (used / limit) * 100 else 0.0
    }

    /**
     * Check whether costs stay within their limits.
     * @param costs Map of cost types to values
     * @param limits Map of cost types to their limits
     * @return Map of cost types to whether they are within the limit
     */
    fun checkCostLimits(
        costs: Map<String, Double>,
        limits: Map<String, Double>
    ): Map<String, Boolean> {
        // Only types present in costs are reported. A type with no limit always passes, and limits
        // for types without costs are ignored.
        return costs.mapValues { (type, value) ->
            val limit = limits[type] ?: Double.MAX_VALUE
            value <= limit
        }
    }

    /**
     * Format a cost value with its type for display.
     * @param value The cost value
     * @param type The cost type
     * @param includeType Whether to include the type in the output
     * @return Formatted string
     */
    fun formatCost(value: Double, type: String, includeType: Boolean = true): String {
        // Whole numbers drop the decimal, so 12.0 becomes "12". Other values are truncated toward
        // zero, so 12.37 becomes "12.3".
        val formattedValue = if (value % 1 == 0.0) {
            value.toInt().toString()
        } else {
            // Truncate to one decimal place
            ((value * 10).toInt() / 10.0).toString()
        }
        return if (includeType) "$formattedValue $type" else formattedValue
    }

    /**
     * Get color severity for a cost based on usage.
     * @param used The amount used
     * @param limit The total limit
     * @return Float between 0 and 1 indicating severity (0 = safe, 1 = over limit)
     */
    fun getCostSeverity(used: Double, limit: Double): Float {
        // A non-positive limit always reports no severity, whatever was used.
        return if (limit <= 0) {
            0f
        } else {
            // With a limit of 100: up to 75 gives 0, up to 90 gives 0.5, up to 100 gives 0.75, and
            // above 100 gives 1.
            when {
                used <= limit * 0.75 -> 0f  // Safe zone
                used <= limit * 0.9 -> 0.5f  // Warning zone
                used <= limit -> 0.75f // Danger zone
                else -> 1f                 // Over limit
            }
        }
    }
}
