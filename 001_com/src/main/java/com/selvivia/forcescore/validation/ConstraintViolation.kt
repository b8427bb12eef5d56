package com.selvivia.forcescore.validation

import com.selvivia.bsparse.vo.ConstraintVO

/**
 * Represents a violation of a selection constraint.
 */
internal data class ConstraintViolation(
    val constraint: ConstraintVO,
    val scope: String,
    val actualCount: Int,
    val minimumRequired: Int?,
    val maximumAllowed: Int?,
    val targetEntryId: String?,
    val targetEntryName: String?,
    val includeChildSelections: Boolean = false,
    val includeChildForces: Boolean = false,
    val categoryId: String? = null
) {
    /**
     * Check if this violation is a min constraint violation.
     */
    val isMinViolation: Boolean
        get() = minimumRequired != null && actualCount < minimumRequired

    /**
     * Check if this violation is a max constraint violation.
     */
    val isMaxViolation: Boolean
        get() = maximumAllowed != null && actualCount > maximumAllowed

    /**
     * Get the author-defined message, if available.
     * Only returns message for root-entry scope or the associations field.
     * Replaces {this} placeholder with the target entry name, or "This unit" if absent.
     */
    private val authoredMessage: String? = run {
        // Authored text is used only for the associations field or root-entry scope; a blank
        // message falls back to the generated text below.
        val isRootOrAssociation = constraint.field == "associations" ||
            constraint.scope == "root-entry"
        constraint.message?.takeIf { isRootOrAssociation && it.isNotBlank() }?.let { msg ->
            msg.replace("{this}", targetEntryName ?: "This unit")
        }
    }

    /**
     * Convert this violation into a validation error for the given scope.
     */
    fun toValidationError(scopeInfo: ValidationScope): ValidationError {
        // Use author-defined message if available
        val message = authoredMessage ?: run {
            // Min is checked before max, so when min exceeds max and both are broken, the min
            // wording wins.
            when {
                isMinViolation -> {
                    val entryName = targetEntryName ?: "selections"
                    "Requires at least $minimumRequired $entryName (currently $actualCount)"
                }
                isMaxViolation -> {
                    val entryName = targetEntryName ?: "selections"
                    "Maximum $maximumAllowed $entryName allowed (currently $actualCount)"
                }
                else -> "Constraint violated"
            }
        }

        return ValidationError(
            id = constraint.id,
            severity = ValidationError.Severity.ERROR,
            scope = scopeInfo,
            message = message,
            constraintType = constraint.type,
            expected = when {
                // Examples: min 1 and max 3 give "1-3", min 2 alone gives "2+", max 3 alone gives
                // "0-3".
                minimumRequired != null && maximumAllowed != null -> "$minimumRequired-$maximumAllowed"
                minimumRequired != null -> "$minimumRequired+"
                maximumAllowed != null -> "0-$maximumAllowed"
                else -> null
            },
            actual = actualCount.toString(),
            targetId = targetEntryId,
            targetName = targetEntryName,
            fieldPath = constraint.field,
            suggestion = generateSuggestion()
        )
    }

    /**
     * This is null whenever an authored message exists, so authored violations never carry a
     * suggestion.
     */
    private fun generateSuggestion(): String? {
        // Don't add suggestions for author-defined messages
        if (authoredMessage != null) return null

        return when {
            isMinViolation -> {
                // isMinViolation guarantees minimumRequired is non-null here. Example: min 3 with
                // 1 selected gives "Add 2 more".
                val needed = minimumRequired!! - actualCount
                val entryName = targetEntryName ?: "selection(s)"
                "Add $needed more $entryName"
            }
            isMaxViolation -> {
                // Example: max 2 with 5 selected gives "Remove 3".
                val excess = actualCount - maximumAllowed!!
                val entryName = targetEntryName ?: "selection(s)"
                "Remove $excess $entryName"
            }
            else -> null
        }
    }
}
