package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.ConstraintVO
import com.selvivia.bsparse.vo.EntryLinkVO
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
    private val evaluateOptionVisibilityUseCase: EvaluateOptionVisibilityUseCase
) {

    /**
     * Builds nested groups from a group's inline child groups and from entry links that point to
     * visible shared groups.
     * Returns the sub-groups directly, NOT wrapped in a parent.
     */
    private fun buildDeepNestedGroups(
        roster: RosterVO,
        selection: SelectionVO,
        containingForce: ForceVO,
        availableOptions: List<SelectionOption>,
        parentGroup: SelectionEntryGroupVO,
        depth: Int = 0
    ): List<SelectionGroup> {
        // Collect all child groups: inline selectionEntryGroups + entry links that reference groups
        val allNested = mutableListOf<SelectionEntryGroupVO>()
        
        // Inline child groups come before link-resolved ones, which fixes the output order.
        parentGroup.selectionEntryGroups?.let { allNested.addAll(it) }
        
        // Also resolve entry links that point to groups
        parentGroup.entryLinks?.forEach { entryLink ->
            if (entryLink.type == "selectionEntryGroup") {
                val linkedGroup = resources.sharedSelectionEntryGroups[entryLink.targetId]
                if (linkedGroup != null) {

                    val isVisible = evaluateOptionVisibilityUseCase.execute(
                        entry = null,  // No entry for this link
                        link = entryLink,
                        targetGroup = linkedGroup,
                        roster = roster,
                        selection = selection,
                        force = containingForce
                    )

                    if(!isVisible){
                        // Skips only this link; the remaining entry links are still processed.
                        return@forEach
                    }

                    // Only the linked group's own child groups are collected, not the linked group
                    // itself, so a linked group with no child groups adds nothing.
                    if(!linkedGroup.selectionEntryGroups.isNullOrEmpty()){
                        linkedGroup.selectionEntryGroups?.let { allNested.addAll(it) }
                    }
                }
            }
        }
        
        val nestedGroups = allNested.mapNotNull { nestedSelectionEntryGroup ->
            val nestedOptions = availableOptions.filter {
                it.selectionEntryGroup?.id == nestedSelectionEntryGroup.id
            }

            val deeperNestedGroups = buildDeepNestedGroups(roster, selection, containingForce, availableOptions, nestedSelectionEntryGroup, depth + 1)
            
            // A group is dropped when neither it nor any descendant has a matching option, so
            // empty branches never appear.
            if (nestedOptions.isNotEmpty() || deeperNestedGroups.isNotEmpty()) {
                SelectionGroup(
                    id = nestedSelectionEntryGroup.id,
                    name = nestedSelectionEntryGroup.name,
                    isVisible = true,
                    options = nestedOptions,
                    nestedGroups = deeperNestedGroups,
                    maxSelectionsReached = nestedSelectionEntryGroup.constraints?.any { it.type == "max" } == true
                )
            } else {
                null
            }
        }
        
        return nestedGroups
    }

    /**
     * Adds every inline descendant id, depth first, but not the parent's own id. Depth only sets
     * the log indent.
     */
    private fun collectNestedGroupIds(nestedGroupIds: MutableSet<String>, parentGroup: SelectionEntryGroupVO, depth: Int = 0) {
        parentGroup.selectionEntryGroups?.forEach { nestedGroup ->
            val indent = "  ".repeat(depth + 1)
            ForcesLog.d("$indent→ Found nested group to filter: ${nestedGroup.name} (id=${nestedGroup.id})")
            nestedGroupIds.add(nestedGroup.id)
            // Recursively collect deeper nested groups
            collectNestedGroupIds(nestedGroupIds, nestedGroup, depth + 1)
        }
    }
    
    /**
     * Recursively try to attach nested groups to options that don't have any yet.
     * Sub-groups that are already shown at the top level are left out.
     */
    private fun withNestedContainers(
        selection: SelectionVO,
        selectedIds: Set<String>,
        roster: RosterVO,
        containingForce: ForceVO,
        topLevelGroupIds: Set<String>,
        group: SelectionGroup
    ): SelectionGroup {
        // Process options in this group
        val processedOptions = group.options.map { option ->
            if (!option.nestedGroups.isNullOrEmpty()) {
                // Already has nested groups; keep as is
                option
            } else {
                // No nested groups yet; build them from the linked group sub-groups
                val currentNestedGroups = linkedGroupSubGroups(option, selection, selectedIds, roster, containingForce, mutableSetOf()).filter { subGroup ->
                    // Filter out groups that are nested at the top level
                    topLevelGroupIds.none { subGroup.id.endsWith(it) }
                }

                // The option object is kept unchanged when there is nothing to attach.
                if(currentNestedGroups.isEmpty()){
                    option
                }else{
                    option.copy(nestedGroups = currentNestedGroups)
                }

            }
        }
        
        // Process nested groups recursively
        val processedNestedGroups = group.nestedGroups.map { nestedGroup ->
            withNestedContainers(selection, selectedIds, roster, containingForce, topLevelGroupIds, nestedGroup)
        }
        
        return group.copy(options = processedOptions, nestedGroups = processedNestedGroups)
    }

    /**
     * True for an exact "container::entry" id, for an id that contains the container id and ends
     * with the entry id, or when the part after the last "::" is the entry id. Example: "a::b"
     * matches container "a" and entry "b". An id without "::" is compared whole.
     */
    private fun matches(
        containerOption: SelectionOption,
        nestedEntry: SelectionEntryVO,
        sel: SelectionVO
    ): Boolean =
        sel.entryId == "${containerOption.id}::${nestedEntry.id}" ||
                (sel.entryId.contains(containerOption.id) && sel.entryId.endsWith(nestedEntry.id)) ||
                sel.entryId.substringAfterLast("::") == nestedEntry.id

    /**
     * Returns 0 when there are no child selections. A number that does not parse counts as 1, so
     * numbers "2" and "x" give 3.
     */
    private fun realCount(sel: SelectionVO, groupId: String): Int {
        val selectionsList = sel.selections ?: return 0

        val total = selectionsList.sumOf {
            if (it.entryGroupId?.endsWith(groupId) == true) it.number.toIntOrNull() ?: 1 else 0
        }

        return total
    }

    private fun addSubGroup(
        roster: RosterVO,
        upgradeSelection: SelectionVO?,
        selection: SelectionVO,
        containingForce: ForceVO,
        selectedIds: Set<String>,
        option: SelectionOption,
        subGroups: MutableList<SelectionGroup>,
        addedGroupIds: MutableSet<String>,
        groupDef: SelectionEntryGroupVO,
        link: EntryLinkVO?,
        name: String
    ) {
        // Visibility is judged against the upgrade selection when one is given.
        val groupVisible = evaluateOptionVisibilityUseCase.execute(
            entry = null,
            link = link,
            targetGroup = groupDef,
            roster = roster,
            selection = upgradeSelection ?: selection,
            force = containingForce
        )
        if (!groupVisible) return

        val subOptions = extractOptionsFromGroup(groupDef, selectedIds, option.id, upgradeSelection, selection, roster, containingForce)
        // A group with no direct options is flattened. Each linked child and each inline child is
        // tried as its own sub-group, and a link back to the same group is skipped.
        if (subOptions.isEmpty()) {
            groupDef.entryLinks?.filter { it.type == "selectionEntryGroup" }?.forEach { eg ->
                val child = resources.sharedSelectionEntryGroups[eg.targetId] ?: return@forEach
                if (child.id != groupDef.id)
                    addSubGroup(roster, upgradeSelection, selection, containingForce, selectedIds, option, subGroups, addedGroupIds, asLinkedGroup(child, eg), eg, eg.name)
            }
            groupDef.selectionEntryGroups?.forEach { child ->
                addSubGroup(roster, upgradeSelection, selection, containingForce, selectedIds, option, subGroups, addedGroupIds, child, null, child.name)
            }
            return
        }

        // Non-null link constraints replace the group's constraints entirely.
        val constraints = link?.constraints ?: groupDef.constraints
        // Only the first "max" and the first "min" are read. A non-numeric value gives null.
        val maxC = constraints?.firstOrNull { it.type == "max" }?.value?.toIntOrNull()
        val minC = constraints?.firstOrNull { it.type == "min" }?.value?.toIntOrNull()
        val curC = subOptions.sumOf { it.currentSelections ?: 0 }

        subGroups.add(
            SelectionGroup(
                id = "__eqgrp_${option.id}_${groupDef.id}",
                name = name,
                isVisible = true,
                options = subOptions,
                currentSelections = curC,
                minSelections = minC,
                maxSelections = maxC,
                maxSelectionsReached = maxC != null,
                constraints = constraints
            )
        )
        // Records the group definition's id, not the built id, and only when a group was actually
        // added.
        addedGroupIds.add(groupDef.id)
    }
}
