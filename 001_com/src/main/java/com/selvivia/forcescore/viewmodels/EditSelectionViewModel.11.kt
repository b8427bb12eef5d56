package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.SelectionVO
import com.rickclephas.kmp.observableviewmodel.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * View model for editing a selection.
 */
open class EditSelectionViewModel : ViewModel() {

    private var selection: SelectionVO
    private val _state: MutableStateFlow<EditSelectionState>
    /**
     * Checks whether an option is a career stat option.
     * Career stat options are upgrade options with no max constraint,
     * 0 cost, no parent-scoped min constraint, and not within a group that has a max constraint.
     */
    fun isCareerStatOption(option: SelectionOption): Boolean {
        // A null selectionEntry fails this type check, so an option with only an entry link is
        // never a career stat option.
        return option.selectionEntry?.type == "upgrade" &&
                option.maxSelections == null &&
                option.selectionEntry?.constraints?.none { it.type == "max" } != false &&
                option.entryLink?.constraints?.none { it.type == "max" } != false &&
                option.costs?.all { cost -> cost.value.toDoubleOrNull() == 0.0 || cost.value == "0" } != false &&
                option.selectionEntry?.constraints?.any { it.type == "min" && it.scope == "parent" } != true &&
                (option.selectionEntryGroup == null || option.selectionEntryGroup.constraints?.none { it.type == "max" } != false)
    }

    /**
     * Checks whether an option is in a mutually exclusive group.
     * A group counts as mutually exclusive when its max constraint is 1.
     */
    fun isInMutuallyExclusiveGroup(option: SelectionOption): Boolean {
        if (option.selectionEntryGroup == null) return false
        val maxConstraint = option.selectionEntryGroup.constraints?.find { it.type == "max" }
        val maxValue = maxConstraint?.value?.toDoubleOrNull()?.toInt()
        val minConstraint = option.selectionEntryGroup.constraints?.find { it.type == "min" }
        val minValue = minConstraint?.value?.toDoubleOrNull()?.toInt()
        
        // Only a max of exactly 1 makes a group exclusive. A max of "1.0" also counts.
        return maxValue == 1
    }

    /**
     * Gets the minimum selections for a group that this option belongs to.
     */
    fun getGroupMinSelections(option: SelectionOption): Int? {
        if (option.selectionEntryGroup == null) return null
        val minConstraint = option.selectionEntryGroup.constraints?.find { it.type == "min" }
        val minValue = minConstraint?.value?.toDoubleOrNull()?.toInt()
        
        if (option.selectionEntryGroup.name.contains("Turret", ignoreCase = true)) {
        }
        
        return minValue
    }

    /**
     * Gets the maximum selections for a group that this option belongs to.
     */
    fun getGroupMaxSelections(option: SelectionOption): Int? {
        if (option.selectionEntryGroup == null) return null
        val maxConstraint = option.selectionEntryGroup.constraints?.find { it.type == "max" }
        val maxValue = maxConstraint?.value?.toDoubleOrNull()?.toInt()
        
        if (option.selectionEntryGroup.name.contains("Turret", ignoreCase = true)) {
            option.selectionEntryGroup.constraints?.forEach { constraint ->
            }
        }
        
        return maxValue
    }

    /**
     * Gets the current number of selections in a group that this option belongs to.
     */
    fun getGroupCurrentSelections(option: SelectionOption): Int {
        if (option.selectionEntryGroup == null) return 0
        
        // Count selections made directly on the parent selection
        val selectionSelections = selection.selections?.sumOf { sel ->
            val matchesGroupId = sel.entryGroupId == option.selectionEntryGroup.id
            // A nested id such as "a::b" counts toward the group when an available option in the
            // same group has an id ending in "b".
            val matchesNestedGroup = sel.entryId.contains("::") && 
                _state.value.availableOptions.any { 
                    it.id.endsWith(sel.entryId.substringAfterLast("::")) && 
                    it.selectionEntryGroup?.id == option.selectionEntryGroup.id
                }
            (if (matchesGroupId || matchesNestedGroup) (sel.number.toIntOrNull() ?: 1) else 0)
        } ?: 0
        
        // Count selections made on options within the group
        val optionSelections = _state.value.availableOptions.count { 
            // Child selections are left out of this count.
            it.selectionEntryGroup?.id == option.selectionEntryGroup.id && 
            it.isSelected && 
            it.type != SelectionOptionType.CHILD_SELECTION
        }
        
        // Both counts can describe the same picks, so the larger one is used instead of their sum.
        // For example, two recorded selections plus two selected options gives 2, not 4.
        return maxOf(selectionSelections, optionSelections)
    }

    /**
     * Gets the minimum number of selections required for an option.
     */
    fun getMinSelections(option: SelectionOption): Int {
        // Check constraint modifiers first
        val modifiedMin = resolveMinConstraintWithModifiers(option)
        // A modified value, when one resolves, overrides every raw constraint below.
        if (modifiedMin != null) {
            return modifiedMin
        }
        
        // Check selection entry constraints
        val entryMinConstraint = option.selectionEntry?.constraints?.find { it.type == "min" && it.scope == "parent" }
        if (entryMinConstraint != null) {
            // Values are parsed as doubles and then truncated, so "2.0" gives 2 and "1.5" gives 1.
            // A non-numeric value gives 0.
            return entryMinConstraint.value.toDoubleOrNull()?.toInt() ?: 0
        }
        
        // Check entry link constraints
        val linkMinConstraint = option.entryLink?.constraints?.find { it.type == "min" && it.scope == "parent" }
        if (linkMinConstraint != null) {
            return linkMinConstraint.value.toDoubleOrNull()?.toInt() ?: 0
        }
        
        // Default to 0 (optional selection)
        return 0
    }

    /**
     * Gets the maximum number of selections allowed for an option.
     */
    fun getMaxSelections(option: SelectionOption): Int {
        // Special case: Career Stat options are unlimited
        if (isCareerStatOption(option)) {
            // This check runs before the modifiers, so a career stat option stays unlimited
            // whatever modifiers apply.
            return Int.MAX_VALUE
        }
        
        // Check constraint modifiers first
        val modifiedMax = resolveMaxConstraintWithModifiers(option)
        if (modifiedMax != null) {
            return modifiedMax
        }
        
        // Use the maxSelections from the SelectionOption if available
        if (option.maxSelections != null) {
            // maxSelections takes priority over the raw entry and link constraints.
            return option.maxSelections
        }
        
        // Check selection entry constraints
        val entryMaxConstraint = option.selectionEntry?.constraints?.find { it.type == "max" }
        if (entryMaxConstraint != null) {
            // An unparsable max value falls back to 1, not to unlimited.
            val maxValue = entryMaxConstraint.value.toDoubleOrNull()?.toInt() ?: 1
            return maxValue
        }
        
        // Check entry link constraints
        val linkMaxConstraint = option.entryLink?.constraints?.find { it.type == "max" }
        if (linkMaxConstraint != null) {
            val maxValue = linkMaxConstraint.value.toDoubleOrNull()?.toInt() ?: 1
            return maxValue
        }
        
        // Default based on option type
        return if (option.selectionEntry?.type == "upgrade") {
            // Upgrades are unlimited unless they're in a group
            if (option.selectionEntryGroup == null) Int.MAX_VALUE else 1
        } else {
            // Other options default to 1
            1
        }
    }

    /**
     * Resolves the max constraint of an option with its modifiers applied.
     * The entry link's max constraint takes precedence over the selection entry's.
     */
    private fun resolveMaxConstraintWithModifiers(option: SelectionOption): Int? {
        // When the link has a max, the entry's own max is never consulted.
        val linkMaxConstraint = option.entryLink?.constraints?.find { it.type == "max" }
        if (linkMaxConstraint != null) {
            return resolveConstraintIfModified(linkMaxConstraint, option.selectionEntry, option.entryLink)
        }
        
        // Returning null when no max exists lets getMaxSelections fall through to its defaults.
        val maxConstraint = option.selectionEntry?.constraints?.find { it.type == "max" } ?: return null
        return resolveConstraintIfModified(maxConstraint, option.selectionEntry, option.entryLink)
    }
}
