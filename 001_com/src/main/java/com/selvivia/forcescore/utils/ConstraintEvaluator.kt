/*
 * Maps a constraint to an Add or Remove operation, or to null when no change follows. operate
 * picks an evaluator from the constraint's scope string and passes the optional parent selection
 * only to the parent-scope evaluator. Unknown scopes yield null. Each evaluator matches the type
 * and the raw value string, so values are compared as text rather than as numbers.
 */
package com.selvivia.forcescore.utils

import com.selvivia.bsparse.vo.ConstraintVO
import com.selvivia.bsparse.vo.SelectionVO

object ConstraintEvaluator {
    /**
     * Add comes from a min of exactly "1.0" in roster or parent scope, and Remove comes only from
     * a roster max of "0.0".
     */
    enum class Operation {
        Add,
        Remove
    }

    fun operate(constraint: ConstraintVO, parent: SelectionVO? = null): Operation? {
        return when (constraint.scope) {
            "parent" -> evaluateParentConstraint(constraint, parent)
            "roster" -> evaluateRosterConstraint(constraint)
            "force" -> evaluateForceConstraint(constraint)
            "primary-catalogue" -> evaluatePrimaryCatalogueConstraint(constraint)
            else -> null
        }
    }

    /**
     * Only the exact text "1.0" or "0.0" can produce an operation. For example, a min of "1" or
     * "1.00" falls through to null, and max values of "1.0" and "-1" return null explicitly.
     */
    private fun evaluateRosterConstraint(constraint: ConstraintVO): Operation? {
        val operation: Operation? = null
        if (constraint.type == "min" && constraint.value == "1.0") {
            return Operation.Add
        } else if (constraint.type == "max" && constraint.value == "1.0") {
            return null
        } else if (constraint.type == "max" && constraint.value == "-1") {
            return null
        } else if (constraint.type == "min" && constraint.value == "0.0") {
            return null
        } else if (constraint.type == "max" && constraint.value == "0.0") {
            return Operation.Remove
        }
        return operation
    }

    private fun evaluateForceConstraint(constraint: ConstraintVO): Operation? {
        val operation: Operation? = null
        val value = constraint.value.toDoubleOrNull()
        if (constraint.type == "max" && value != null) {
            return null
        }
        return operation
    }

    private fun evaluatePrimaryCatalogueConstraint(constraint: ConstraintVO): Operation? {
        val operation: Operation? = null
        val value = constraint.value.toDoubleOrNull()
        if (constraint.type == "max" && value != null) {
            return null
        }
        return operation
    }

    /**
     * The max check runs first and accepts any numeric value, so a max constraint never yields an
     * operation here. A min of exactly "1.0" gives Add, and any other min gives null.
     */
    private fun evaluateParentConstraint(constraint: ConstraintVO, parent: SelectionVO?): Operation? {
        val operation: Operation? = null
        val value = constraint.value.toDoubleOrNull()
        if (constraint.type == "max" && value != null) {
            return null
        } else if (constraint.type == "min" && constraint.value == "1.0") {
            return Operation.Add
        } else if (constraint.type == "min" && constraint.value == "0.0") {
            return null
        }
        return operation
    }
}
