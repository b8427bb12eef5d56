package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.ConstraintVO

// UI state for selection groups
data class SelectionGroup(
    val id: String,
    val name: String,
    val isCollapsible: Boolean = false,
    val options: List<SelectionOption>,

    // Group state
    val isEnabled: Boolean = false,
    val totalCost: Int = 0,

    // Toggle-related
    val isToggleGroup: Boolean = false,
    val hasNestedSelections: Boolean = false,

    // Constraint field for rendering constraint UI
    val constraints: List<ConstraintVO>? = null,

    // Nested groups for recursive hierarchical rendering
    val nestedGroups: List<SelectionGroup> = emptyList(),

    // === Constraint support for count-based groups
    val currentCount: Int? = null,                    // Current selection count
    val minCount: Int? = null,                        // Minimum count
    val maxCount: Int? = null,                        // Maximum count, -1 = unlimited
    val showAggregatedCount: Boolean = false,         // Whether to show count display

    // === Hierarchical count support
    val includeChildSelectionsInCount: Boolean = false,   // Whether this group aggregates child selections for counting

    //Fixed model count / modelgroup tracking
    val isModelGroupContainer: Boolean = false,              // Split-out fixed model count group
    val modelGroupSelections: List<ModelGroupInfo> = emptyList(), // Existing instances
    val modelGroupEntryId: String? = null,                   // entryId for adding
    val modelGroupMin: Int? = null,
    val modelGroupMax: Int? = null,
    val canAddModelGroup: Boolean = false,

    // Fixed-count split tracking
    val isFixedCountSplit: Boolean = false,                     // This is a split-out fixed count group
    val parentOptionId: String? = null,                         // Option that created this
    val flatten: Boolean = false
) {
    /**
     * Get the group type based on group properties
     */
    fun getGroupType(): SelectionGroupType {
        // Order matters: a model group container wins even if collapsible, and the toggle case
        // must precede plain collapsible or it would fall through to EXPANDABLE.
        return when {
            isModelGroupContainer -> SelectionGroupType.MODEL_GROUP_CONTAINER
            isCollapsible && isToggleGroup -> SelectionGroupType.COLLAPSIBLE_TOGGLE
            isCollapsible -> SelectionGroupType.EXPANDABLE
            else -> SelectionGroupType.STANDARD
        }
    }

    /**
     * Get display string for count (e.g., "2/1" or "2/3")
     */
    fun getCountDisplayString(): String? {
        // Null unless count display is on and a count exists; e.g. count 2 with max 3 gives "2/3",
        // and a max of null or -1 gives "2/∞".
        return if (showAggregatedCount && currentCount != null) {
            val maxStr = when {
                maxCount == null -> "∞"    // No max constraint = unlimited
                maxCount == -1 -> "∞"      // -1 = unlimited
                else -> maxCount.toString() // Specific limit
            }
            "$currentCount/$maxStr"
        } else null
    }

    /**
     * Check if at minimum count constraint
     */
    fun isAtMinimum(): Boolean {
        // True at or below the minimum, so a count of 0 with min 0 counts as at minimum; a missing
        // min or count gives false.
        return minCount != null && currentCount != null && currentCount <= minCount
    }

    /**
     * Check if at maximum count constraint
     */
    fun isAtMaximum(): Boolean {
        // -1 means unlimited and so never reaches a maximum; count 3 with max 3 is at maximum.
        return maxCount != null && maxCount != -1 && currentCount != null && currentCount >= maxCount
    }
    
    /**
     * Calculate total selections including all nested children (for hierarchical counting)
     */
    fun getTotalSelectionsIncludingChildren(): Int {
        // Without aggregation, nested groups are ignored entirely, even if they aggregate their
        // own children.
        if (!includeChildSelectionsInCount) {
            return currentCount ?: 0
        }
        
        val directCount = currentCount ?: 0
        // Each nested group applies its own aggregation flag, so direct 1 plus children returning
        // 2 and 3 gives 6.
        val nestedCount = nestedGroups.sumOf { nestedGroup ->
            nestedGroup.getTotalSelectionsIncludingChildren()  // Recursive!
        }
        
        return directCount + nestedCount
    }
}
