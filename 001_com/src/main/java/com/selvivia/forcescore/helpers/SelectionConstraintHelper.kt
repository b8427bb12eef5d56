package com.selvivia.forcescore.helpers

import com.selvivia.bsparse.vo.ConstraintVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.validation.ConstraintResolver

/**
 * Helper class for calculating selection constraint information.
 * Shows min/max constraints even when no selections exist yet.
 */
class SelectionConstraintHelper(
    private val resources: RosterEditingResources,
) {
    private val constraintResolver = ConstraintResolver(resources)
    
    /**
     * Information about constraints for a selection, for display purposes.
     */
    data class SelectionConstraintInfo(
        val currentCount: Int,
        val resolvedMin: Int,
        val resolvedMax: Int, // -1 means no maximum
        val groupCurrentCount: Int? = null,
        val groupResolvedMin: Int? = null,
        val groupResolvedMax: Int? = null // -1 means no maximum
    ) {
        fun canIncrement(): Boolean {
            // A max of -1 means no limit. Group limits are checked only when both the group count
            // and the group max are set, so the null group fields left by getConstraintInfo never
            // block an increment.
            return (resolvedMax == -1 || currentCount < resolvedMax)
          && (groupResolvedMax == null || groupResolvedMax == -1 || groupCurrentCount == null || groupCurrentCount < groupResolvedMax)
        }
        
        fun canDecrement(): Boolean {
            // Min has no -1 value. A count equal to the min blocks a decrement, so min 1 with
            // count 1 returns false.
            return currentCount > resolvedMin
            && (groupResolvedMin == null || groupCurrentCount == null || groupCurrentCount > groupResolvedMin)
        }
        
        fun getDisplayString(): String {
            // An unlimited max shows as a dash, for example "2/-".
            val maxStr = if (resolvedMax == -1) "-" else resolvedMax.toString()
            return "$currentCount/$maxStr"
        }
        
        fun getGroupDisplayString(): String? {
            // Returns no group text unless both the group count and the group max are known.
            if (groupCurrentCount == null || groupResolvedMax == null) return null
            val maxStr = if (groupResolvedMax == -1) "-" else groupResolvedMax.toString()
            return "$groupCurrentCount/$maxStr"
        }
    }
    
    /**
     * Calculates constraint information for a selection, even if the selection doesn't exist yet.
     */
    fun getConstraintInfo(
        selection: SelectionVO,
        selectionEntry: SelectionEntryVO,
        parentSelection: SelectionVO?,
        force: ForceVO?,
        roster: RosterVO?
    ): SelectionConstraintInfo {
        // Get parent constraints (these control the selection range)
        val parentConstraints = selectionEntry.constraints
            ?.filter { it.scope == "parent" } ?: emptyList()

        // Find min and max constraints
        val minConstraint = parentConstraints.firstOrNull { it.type == "min" }
        // Only the first "max" constraint with parent scope counts, and any later ones are
        // ignored.
        val maxConstraint = parentConstraints.firstOrNull { it.type == "max" }
        
        // Resolve the constraint values
        val resolvedMin = if (minConstraint != null && parentSelection != null && force != null && roster != null) {
            // The resolver runs only when the parent selection, force and roster are all present.
            // Otherwise the literal value is used.
            constraintResolver.resolveConstraintValue(minConstraint, selectionEntry, parentSelection, force, roster)
        } else if (minConstraint != null) {
            // Without full context, fall back to the constraint's literal value
            minConstraint.value?.toIntOrNull() ?: 0
        } else {
            // If there is no min constraint, or its literal can't be read as an integer, the floor
            // is 0.
            0
        }
        
        // If there is no max constraint, or its literal can't be read as an integer, the result is
        // -1. A literal "-1" also means no limit.
        val resolvedMax = if (maxConstraint != null && parentSelection != null && force != null && roster != null) {
            constraintResolver.resolveConstraintValue(maxConstraint, selectionEntry, parentSelection, force, roster)
        } else if (maxConstraint != null) {
            // Without full context, fall back to the constraint's literal value
            maxConstraint.value?.toIntOrNull() ?: -1
        } else {
            -1 // No maximum
        }
        
        // Get the current count from the selection
        val currentCount = selection.number.toIntOrNull() ?: 1
        
        // Group fields stay null, so only this selection's own range limits incrementing and
        // decrementing.
        return SelectionConstraintInfo(currentCount, resolvedMin, resolvedMax)
    }
    
    /**
     * Checks if a selection can be incremented
     */
    fun canIncrementSelection(
        selection: SelectionVO,
        selectionEntry: SelectionEntryVO,
        parentSelection: SelectionVO?,
        force: ForceVO?,
        roster: RosterVO?
    ): Boolean {
        // Constraints are resolved again on every call, and nothing is cached between calls.
        val info = getConstraintInfo(selection, selectionEntry, parentSelection, force, roster)
        return info.canIncrement()
    }
    
    /**
     * Checks if a selection can be decremented
     */
    fun canDecrementSelection(
        selection: SelectionVO,
        selectionEntry: SelectionEntryVO,
        parentSelection: SelectionVO?,
        force: ForceVO?,
        roster: RosterVO?
    ): Boolean {
        val info = getConstraintInfo(selection, selectionEntry, parentSelection, force, roster)
        return info.canDecrement()
    }
}
