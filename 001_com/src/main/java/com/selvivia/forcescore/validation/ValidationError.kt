package com.selvivia.forcescore.validation

/**
 * A validation problem found during roster analysis.
 *
 * @property id Unique identifier for this issue instance
 * @property severity Severity level (ERROR, WARNING, INFO)
 * @property scope Scope where the constraint applies
 * @property message User-friendly description of the issue
 * @property constraintType Type of constraint
 * @property expected Expected value (as String for display)
 * @property actual Actual value found (as String for display)
 * @property targetId ID of the target causing the issue (if applicable)
 * @property targetName Name of the target causing the issue (if applicable)
 * @property fieldPath Field path for navigation
 * @property suggestion Optional suggestion for how to fix the issue
 */
data class ValidationError(
    val id: String,
    val severity: Severity,
    val scope: ValidationScope,
    val message: String,
    val constraintType: String,
    val expected: String?,
    val actual: String?,
    val targetId: String?,
    val targetName: String?,
    val fieldPath: String?,
    val suggestion: String?
) {
    /**
     * Severity level for validation issues
     */
    enum class Severity {
        /**
         * Enum order makes ERROR compare lowest. Sorting by severity therefore lists errors first,
         * then warnings, then info. Reordering these constants changes that ordering.
         */
        ERROR,
        WARNING,
        INFO
    }
}
