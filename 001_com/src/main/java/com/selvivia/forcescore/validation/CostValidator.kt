package com.selvivia.forcescore.validation

import com.selvivia.bsparse.vo.CostLimitVO
import com.selvivia.bsparse.vo.CostVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO

/**
 * Validates cost limits.
 *
 * Checks that forces/rosters don't exceed points or other cost limits
 * given as cost limit VOs.
 */
class CostValidator {

    /**
     * Validate cost limits for a force.
     *
     * @param force The force to validate
     * @param costLimits List of cost limits to check against
     * @return ValidationResult with errors for any exceeded limits
     */
    fun validateForce(force: ForceVO, costLimits: List<CostLimitVO>?): ValidationResult {
        // With null or empty limits, costs are never computed and the result is valid.
        if (costLimits.isNullOrEmpty()) {
            return ValidationResult.valid()
        }

        val errors = mutableListOf<ValidationError>()
        val totalCosts = calculateForceCosts(force)

        // A cost type that no selection carries counts as 0, so it cannot exceed a positive limit.
        costLimits.forEach { limit ->
            val actualCost = totalCosts[limit.typeId] ?: 0.0
            // Non-numeric, zero or negative limits are skipped, so a limit of "0" never produces
            // an error.
            val limitValue = limit.value.toDoubleOrNull()

            // Skip if limit value is not numeric or is zero/negative
            if (limitValue == null || limitValue <= 0.0) {
                return@forEach
            }

            // The comparison is strict: 2000 against a limit of 2000 passes, and 2000.5 fails.
            if (actualCost > limitValue) {
                val violation = CostLimitViolation(
                    costTypeId = limit.typeId,
                    costTypeName = limit.name,
                    limit = limitValue,
                    actual = actualCost,
                    scope = "force"
                )
                val scopeInfo = ValidationScope.Force(force.id, force.name)
                // Each exceeded cost type adds its own error, so one force can report several.
                errors.add(violation.toValidationError(scopeInfo))
            }
        }

        // isValid depends only on whether any limit produced an error.
        return ValidationResult(isValid = errors.isEmpty(), errors = errors)
    }

    /**
     * Validate cost limits for a roster.
     *
     * @param roster The roster to validate
     * @return ValidationResult with errors for any exceeded limits
     */
    fun validateRoster(roster: RosterVO): ValidationResult {
        // These are roster-wide limits checked against the sum over all forces, child forces
        // included. Per-force limits are only checked by validateForce.
        if (roster.costLimits.isNullOrEmpty()) {
            return ValidationResult.valid()
        }

        val errors = mutableListOf<ValidationError>()
        val totalCosts = calculateRosterCosts(roster)

        roster.costLimits?.forEach { limit ->
            val actualCost = totalCosts[limit.typeId] ?: 0.0
            val limitValue = limit.value.toDoubleOrNull()

            if (limitValue == null || limitValue <= 0.0) {
                return@forEach
            }

            if (actualCost > limitValue) {
                val violation = CostLimitViolation(
                    costTypeId = limit.typeId,
                    costTypeName = limit.name,
                    limit = limitValue,
                    actual = actualCost,
                    scope = "roster"
                )
                errors.add(violation.toValidationError(ValidationScope.Roster))
            }
        }

        return ValidationResult(isValid = errors.isEmpty(), errors = errors)
    }

    /**
     * Calculate total costs for a force by summing all selection costs.
     *
     * @return Map of cost type ID to total amount
     */
    private fun calculateForceCosts(force: ForceVO): Map<String, Double> {
        val costs = mutableMapOf<String, Double>()

        force.selections?.forEach { selection ->
            addSelectionCosts(selection, costs)
        }

        return costs
    }

    /**
     * Calculate total costs for a roster by summing all force costs, child forces included.
     */
    private fun calculateRosterCosts(roster: RosterVO): Map<String, Double> {
        val totalCosts = mutableMapOf<String, Double>()

        // Example: forces costing 500 and 700 points give a roster total of 1200 for that type.
        fun addForceCosts(force: ForceVO) {
            val forceCosts = calculateForceCosts(force)
            forceCosts.forEach { (typeId, amount) ->
                totalCosts[typeId] = (totalCosts[typeId] ?: 0.0) + amount
            }
            force.forces?.forEach { addForceCosts(it) }
        }
        roster.forces?.forEach { addForceCosts(it) }

        return totalCosts
    }

    /**
     * Recursively add costs from a selection and its children.
     */
    private fun addSelectionCosts(selection: SelectionVO, costs: MutableMap<String, Double>) {
        // Add this selection's costs
        selection.costs?.forEach { cost: CostVO ->
            val value = cost.value.toDoubleOrNull() ?: 0.0
            // A non-numeric cost value adds 0. Totals accumulate by typeId through the whole
            // selection tree, including nested children.
            costs[cost.typeId] = (costs[cost.typeId] ?: 0.0) + value
        }

        // Recurse into child selections
        selection.selections?.forEach { child ->
            addSelectionCosts(child, costs)
        }
    }
}
