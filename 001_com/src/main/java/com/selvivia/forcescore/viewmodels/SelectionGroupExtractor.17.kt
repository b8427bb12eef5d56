package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.usecases.EvaluateOptionVisibilityUseCase
import com.selvivia.forcescore.utils.SelectionEntryClassifier

class SelectionGroupExtractor(
    private val resources: RosterEditingResources,
    private val classifier: SelectionEntryClassifier,
    private val evaluateOptionVisibilityUseCase: EvaluateOptionVisibilityUseCase
) {

    /**
     * Builds visible nested groups for one model, recursing through both direct child groups and
     * linked groups.
     */
    private fun buildModelNestedGroups(
        parentGroup: SelectionEntryGroupVO,
        modelSelection: SelectionVO,
        selectedIds: Set<String>,
        selection: SelectionVO,
        roster: RosterVO,
        force: ForceVO,
        depth: Int = 0
    ): List<SelectionGroup> {
        val nestedGroups = mutableListOf<SelectionGroup>()

        fun addGroup(group: SelectionEntryGroupVO) {
            val isVisible = evaluateOptionVisibilityUseCase.execute(
                group = group,
                roster = roster,
                parentSelection = modelSelection,
                containingForce = force
            )
            // A hidden group is left out before its options or children are built, which also
            // hides everything nested under it.
            if (!isVisible) return

            val options = extractOptionsFromGroup(
                group = group,
                selectedIds = selectedIds,
                modelId = modelSelection.id,
                modelSelection = modelSelection,
                selection = selection,
                roster = roster,
                containingForce = force
            )
            // This recursion ends only when a group has no child groups or linked groups.
            val childNested = buildModelNestedGroups(
                group, modelSelection, selectedIds, selection, roster, force, depth + 1
            )

            // A group with no options and no surviving child groups is dropped, so empty headers
            // never appear.
            if (options.isEmpty() && childNested.isEmpty()) return

            // Selections belonging to the group, counted per model
            val factor = modelSelection.number.toIntOrNull() ?: 1
            val total = modelSelection.selections.orEmpty().sumOf { 
                if (classifier.selectionBelongsToGroup(it, group)) it.number.toIntOrNull() ?: 1 else 0 
            }
            // Selections are summed across every copy of the model, so dividing by the model count
            // gives a per-model figure; for example, 5 models holding 10 matching selections give
            // 2. Integer division drops any remainder, and a non-numeric number counts as 1.
            val actual = total / factor

            nestedGroups.add(SelectionGroup(
                id = "__model_${modelSelection.id}_group_${group.id}", 
                name = group.name,
                isExpanded = true, 
                options = options,
                isRequired = false,
                repeatOriginal = false,
                constraints = group.constraints,
                nestedGroups = childNested,
                actualCount = actual,
                minSelections = group.constraints?.firstOrNull { it.type == "min" }?.value?.toIntOrNull(),
                maxSelections = group.constraints?.firstOrNull { it.type == "max" }?.value?.toIntOrNull(),
                isNestedGroup = true,
                equalOptions = (group.flatten == "true")
            ))
        }

        // Add direct child groups
        parentGroup.selectionEntryGroups.orEmpty().forEach { addGroup(it) }

        // Add linked groups
        parentGroup.entryLinks.orEmpty().filter { it.type == "selectionEntryGroup" }.forEach { link ->
            val group = resources.sharedSelectionEntryGroups[link.targetId] ?: return@forEach
            // Linked groups are checked with both the link and its target group, not the group
            // alone.
            val isVisible = evaluateOptionVisibilityUseCase.execute(
                entry = null,
                entryLink = link,
                group = group,
                roster = roster,
                parentSelection = modelSelection,
                containingForce = force
            )
            if (!isVisible) return@forEach

            val options = extractOptionsFromGroup(
                group = group,
                selectedIds = selectedIds,
                modelId = modelSelection.id,
                modelSelection = modelSelection,
                selection = selection,
                roster = roster,
                containingForce = force
            )
            val childNested = buildModelNestedGroups(
                group, modelSelection, selectedIds, selection, roster, force, depth + 1
            )

            if (options.isEmpty() && childNested.isEmpty()) return@forEach

            val factor = modelSelection.number.toIntOrNull() ?: 1
            val total = modelSelection.selections.orEmpty().sumOf { 
                if (classifier.selectionBelongsToGroup(it, group)) it.number.toIntOrNull() ?: 1 else 0 
            }
            val actual = total / factor

            // The id joins the model id and group id, so the same shared group under different
            // models gets distinct ids.
            nestedGroups.add(SelectionGroup(
                id = "__model_${modelSelection.id}_group_${group.id}",
                name = link.name,
                isExpanded = true,
                options = options,
                isRequired = false,
                repeatOriginal = false,
                constraints = group.constraints,
                nestedGroups = childNested,
                actualCount = actual,
                minSelections = group.constraints?.firstOrNull { it.type == "min" }?.value?.toIntOrNull(),
                maxSelections = group.constraints?.firstOrNull { it.type == "max" }?.value?.toIntOrNull(),
                isNestedGroup = true
            ))
        }

        return nestedGroups
    }

    private fun matches(
        weaponSel: SelectionVO,
        name: String,
        vararg ids: String
    ): Boolean {
        // This is true if the entryId ends with any given id, or if the name matches exactly.
        return ids.any { weaponSel.entryId.endsWith(it) } || 
               weaponSel.name == name
    }
}
