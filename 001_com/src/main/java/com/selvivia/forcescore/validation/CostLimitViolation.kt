/*
 * Turns one exceeded cost limit into a ValidationError, which CostValidator creates only when the
 * actual total is above a positive numeric limit. All numbers shown are cut to whole values with
 * toInt, so 1500.5 against 1500.0 reads "1500 / 1500" and suggests removing 0.
 */
package com.selvivia.forcescore.validation

/**
 * Represents a violation of a cost limit.
 */
internal data class CostLimitViolation(
    val costTypeId: String,
    val costTypeName: String,
    val limit: Double,
    val actual: Double,
    val scope: String
) {
    val isOverLimit: Boolean get() = actual > limit
    /**
     * Positive only when over the limit, for example actual 2100 against limit 2000 gives 100,
     * which the suggestion text uses.
     */
    val difference: Double get() = actual - limit

    fun toValidationError(scopeInfo: ValidationScope): ValidationError {
        return ValidationError(
            id = "cost_limit_$costTypeId",
            severity = ValidationError.Severity.ERROR,
            scope = scopeInfo,
            message = "$costTypeName limit exceeded: ${actual.toInt()} / ${limit.toInt()}",
            constraintType = "cost_limit",
            expected = limit.toInt().toString(),
            actual = actual.toInt().toString(),
            targetId = null,
            targetName = costTypeName,
            fieldPath = "costs.$costTypeName",
            suggestion = "Remove ${difference.toInt()} $costTypeName worth of units"
        )
    }
}
