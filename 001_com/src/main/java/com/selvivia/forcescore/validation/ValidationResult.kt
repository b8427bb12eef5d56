package com.selvivia.forcescore.validation

/**
 * Outcome of validating a roster, force or selection. Only errors make a result invalid;
 * warnings are reported alongside.
 */
data class ValidationResult(
    val isValid: Boolean,
    val errors: List<ValidationError> = emptyList(),
    val warnings: List<ValidationError> = emptyList()
) {
    val allIssues: List<ValidationError> get() = errors + warnings

    /** Combines two results: valid only when both are, with the issues of both in order. */
    fun merge(other: ValidationResult): ValidationResult = ValidationResult(
        isValid = isValid && other.isValid,
        errors = errors + other.errors,
        warnings = warnings + other.warnings
    )

    companion object {
        fun valid(): ValidationResult = ValidationResult(isValid = true)
    }
}
