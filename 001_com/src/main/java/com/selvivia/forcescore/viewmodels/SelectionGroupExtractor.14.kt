package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.ConditionVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.usecases.EvaluateOptionVisibilityUseCase

class SelectionGroupExtractor(
    private val resources: RosterEditingResources,
    private val evaluateOptionVisibilityUseCase: EvaluateOptionVisibilityUseCase,
) {

    private fun computeEffectiveDefaultAmount(
        entry: SelectionEntryVO,
        parentSelection: SelectionVO,
        min: Int
    ): Int {
        // Only the text before the first comma counts, so "2,1" gives 2; a missing or non-numeric
        // value gives 0.
        var effective = entry.defaultAmount
            ?.substringBefore(",")
            ?.trim()
            ?.toIntOrNull()
            ?: 0

        // Modifiers run in order, so when several matching "set" modifiers pass, the last one
        // wins.
        entry.modifiers?.forEach { mod ->
            if (mod.field == "defaultAmount" && mod.type == "set") {
                val conditions = mod.conditions
                // A "set" modifier with no conditions is ignored, not applied unconditionally.
                if (!conditions.isNullOrEmpty()) {
                    val allMatch = conditions.all { condition ->
                        evaluateDefaultAmountCondition(condition, parentSelection)
                    }
                    if (allMatch) {
                        // A non-numeric modifier value leaves the current amount unchanged.
                        mod.value.toIntOrNull()?.let { effective = it }
                    }
                }
            }
        }

        // Never below min: a default of 0 with min 2 gives 2.
        return maxOf(effective, min)
    }

    private fun evaluateDefaultAmountCondition(
        condition: ConditionVO,
        parentSelection: SelectionVO
    ): Boolean {
        val childId = condition.childId
        // A child counts if its entryId ends with the condition's childId, contains "::childId",
        // or its id equals childId.
        val count = parentSelection.selections?.count { sel ->
            sel.entryId.endsWith(childId) ||
                    sel.entryId.contains("::$childId") ||
                    sel.id == childId
        } ?: 0
        // A missing or non-numeric threshold falls back to 1.
        val threshold = condition.value.toIntOrNull() ?: 1
        // Unrecognised condition types pass when at least one matching child exists.
        return when (condition.type) {
            "lessThanOrEqual" -> count <= threshold
            "equalTo"         -> count == threshold
            "atLeast",
            "greaterThanOrEqual" -> count >= threshold
            "notInstanceOf"   -> count == 0
            "instanceOf"      -> count > 0
            "greaterThan"     -> count > threshold
            "lessThan"        -> count < threshold
            else              -> count >= 1
        }
    }

    /**
     * Returns null unless the group has a max constraint with includeChildSelections "true";
     * callers then use regular group logic. Recurses into nested groups, so each level is checked
     * the same way.
     */
    private fun buildNestedGroupHierarchy(
        parentGroup: SelectionEntryGroupVO,
        selectedIds: Set<String>,
        selection: SelectionVO,
        roster: RosterVO,
        containingForce: ForceVO
    ): SelectionGroup? {
        ForcesLog.d("  [buildNestedGroupHierarchy] Processing group: ${parentGroup.name}")
        
        // Check if this group has a top-level max with includeChildSelections constraint
        val maxConstraint = parentGroup.constraints?.firstOrNull { 
            it.type == "max" && it.includeChildSelections.lowercase() == "true" 
        }

        val hasNestedGroups = !parentGroup.selectionEntryGroups.isNullOrEmpty()
        ForcesLog.d("    maxConstraint with includeChildSelections: ${maxConstraint != null}")
        ForcesLog.d("    hasNestedGroups: $hasNestedGroups")
        
        // If no max constraint with includeChildSelections exists, skip hierarchy building
        if (maxConstraint == null) {
            ForcesLog.d("    → No includeChildSelections constraint, skipping nested hierarchy (will use regular group logic)")
            return null
        }
        
        // Collect all nested groups (both direct selectionEntryGroups AND those via entryLinks pointing to shared groups)
        val allNestedGroups = mutableListOf<SelectionEntryGroupVO>()
        parentGroup.selectionEntryGroups?.let { allNestedGroups.addAll(it) }

        // Also resolve entryLinks that point to shared selectionEntryGroups in the catalog.
        // Filter hidden groups via evaluateOptionVisibilityUseCase.
        parentGroup.entryLinks?.forEach { link ->
            if (link.type == "selectionEntryGroup") {
                // Links whose targetId is not among the shared groups are silently dropped.
                val linkedGroup = resources.sharedSelectionEntryGroups[link.targetId]
                if (linkedGroup != null) {
                    val isVisible = evaluateOptionVisibilityUseCase.execute(
                        optionEntry = null,
                        entryLink = link,
                        sharedEntryGroup = linkedGroup,
                        roster = roster,
                        selection = selection,
                        containingForce = containingForce
                    )
                    if (isVisible) {
                        ForcesLog.d("    → Resolved entryLink to group: ${linkedGroup.name} (visible)")
                        // Only the linked group's own nested groups are added, not the linked
                        // group itself or its direct entries.
                        linkedGroup.selectionEntryGroups?.let { allNestedGroups.addAll(it) }
                    } else {
                        ForcesLog.d("    → Resolved entryLink to group: ${linkedGroup.name} (hidden, skipping)")
                    }
                }
            }
        }

        // Build nested groups recursively (with max scoping)
        val nestedGroups = allNestedGroups.mapNotNull { nestedGroup ->
            ForcesLog.d("    → Processing nested group: ${nestedGroup.name}")
            
            // Check if nested group also has nested structure (recursive)
            val nestedHierarchy = buildNestedGroupHierarchy(nestedGroup, selectedIds, selection, roster, containingForce)
            if (nestedHierarchy != null) {
                ForcesLog.d("      → Nested group has its own hierarchy, using recursive structure")
                nestedHierarchy
            } else {
                val nestedOptions = mutableListOf<SelectionOption>()
                // parentGroup's name is passed through, so nested options carry the enclosing
                // group's name.
                processSelectionEntryGroup(nestedGroup, nestedOptions, selectedIds, parentGroup.name, selection = selection, roster = roster, containingForce = containingForce)

                if (nestedOptions.isEmpty()) {
                    ForcesLog.d("      → No options, skipping")
                    null
                } else {
                    ForcesLog.d("      → Created ${nestedOptions.size} options")
                    
                    // Options without their own max default to a single selection;
                    // max scoping is handled at parent level via includeChildSelections="true"
                    SelectionGroup(
                        id = nestedGroup.id,
                        name = nestedGroup.name,
                        hasTopLevelMax = false,
                        options = nestedOptions.map { option -> option.copy(maxSelections = option.maxSelections ?: 1) },
                        constraints = nestedGroup.constraints,
                        isFlattened = nestedGroup.flatten == "true"
                    )
                }
            }
        }

        // Also pick up direct child entries of this group as options.
        // processSelectionEntryGroup also walks nested groups, so the result is filtered below.
        val ownOptionsRaw = mutableListOf<SelectionOption>()
        processSelectionEntryGroup(
            selectionEntryGroup = parentGroup,
            targetList = ownOptionsRaw,
            selectedIds = selectedIds,
            selection = selection,
            roster = roster,
            containingForce = containingForce,
        )
        // Keep only direct-child entries (not from nested groups)
        val ownOptions = ownOptionsRaw.filter {
            // Entries from nested groups are dropped here because they are already in
            // nestedGroups.
            it.selectionEntryGroup?.id == parentGroup.id
        }

        // Don't create group if both nested groups and own options are empty
        if (nestedGroups.isEmpty() && ownOptions.isEmpty()) {
            ForcesLog.d("    → No valid nested groups or direct entries created, skipping")
            return null
        }
        
        // Counts from every nested group plus the parent's own entries: 2 in one child group, 1 in
        // another and 1 direct gives 4.
        val totalSelections = nestedGroups.sumOf { realCount(selection, it.id) } + realCount(selection, parentGroup.id)
        ForcesLog.d("    → Created ${nestedGroups.size} nested groups (+${ownOptions.size} direct entries) with $totalSelections total selections")

        return SelectionGroup(
            id = parentGroup.id,
            name = parentGroup.name,
            hasTopLevelMax = true, // Treat as having top-level max
            options = ownOptions,
            constraints = parentGroup.constraints,
            nestedGroups = nestedGroups,
            currentSelectionsCount = totalSelections,
            isEnhancedGroup = true,
            includeChildSelections = maxConstraint.includeChildSelections.lowercase() == "true",
            isFlattened = parentGroup.flatten == "true",
            maxSelections = maxConstraint.value.toIntOrNull(),
        )
    }

    /**
     * True when the entry has child selectionEntries or any entryLink of type "selectionEntry"; an
     * option without an entry is never a container.
     */
    private fun hasNestedSelections(option: SelectionOption): Boolean {
        val entry = option.selectionEntry ?: return false
        // Check selectionEntries (standard) or entryLinks to entries (links from auxiliary)
        val hasNested = entry.selectionEntries.isNullOrEmpty().let {
            if (it) false // null or empty, check entryLinks
            else true
        } || entry.entryLinks.isNullOrEmpty().let {
            if (it) false // empty, stop here
            else entry.entryLinks.orEmpty().any { it.type == "selectionEntry" }
        }
        if (hasNested) {
            // Squad-upgrade guard: upgrade entries with fixed-count models
            // are not treated as containers.
            if (entry.type == "upgrade") {
                // Only direct selectionEntries are checked; models reached through entryLinks
                // don't count.
                val hasFixedCountModels = entry.selectionEntries?.any { child ->
                    val min = child.constraints?.firstOrNull { it.type == "min" && it.scope == "parent" }?.value?.toIntOrNull() ?: 0
                    val max = child.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }?.value?.toIntOrNull() ?: 0
                    // A model child with a parent-scoped min equal to its max, both above 0 (e.g.
                    // exactly 5), marks a fixed-size squad; a missing constraint reads as 0.
                    child.type == "model" && min > 0 && min == max
                } == true
                if (hasFixedCountModels) {
                    ForcesLog.d("  [hasNestedSelections] '${entry.name}' is a squad upgrade (has fixed-count models) - NOT a container")
                    return false
                }
            }
        }
        return hasNested
    }


}
