package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources

/**
 * Turns a selection's entry groups, including those reached through entryLinks, into a tree of
 * SelectionGroup.
 */
class SelectionGroupExtractor(
    private val resources: RosterEditingResources,
) {
    /**
     * Returns this group's id plus the ids of all groups nested under it through
     * selectionEntryGroups only; groups reached through entryLinks are not included. The set drops
     * duplicate ids.
     */
    private fun collectAllNestedGroupIds(group: SelectionEntryGroupVO): Set<String> {
        val ids = mutableSetOf(group.id)
        group.selectionEntryGroups?.forEach { ids.addAll(collectAllNestedGroupIds(it)) }
        return ids
    }

    /**
     * Recursively builds nested groups for a given parent group.
     *
     * @param availableOptions All options available to the unit
     * @param selection The current selection being processed
     * @param parentGroup The parent SelectionEntryGroup whose nested groups we're building
     * @param depth Recursion depth for logging indentation
     *
     * @return List of SelectionGroup representing the nested groups
     */
    private fun buildNestedGroupsRecursive(
        availableOptions: List<SelectionOption>,
        selection: SelectionVO,
        parentGroup: SelectionEntryGroupVO,
        depth: Int = 0
    ): List<SelectionGroup> {
        // Two spaces per level, so depth 2 indents log lines by four spaces.
        val indent = "  ".repeat(depth)
        ForcesLog.d("$indent[DEBUG-NESTED] buildNestedGroupsRecursive called for: ${parentGroup.name}")
        ForcesLog.d("$indent[DEBUG-NESTED] Parent group has ${parentGroup.selectionEntryGroups?.size ?: 0} nested groups")
        parentGroup.selectionEntryGroups?.forEach { nestedSeg ->
            ForcesLog.d("$indent  [DEBUG-NESTED] → ${nestedSeg.name} (id=${nestedSeg.id})")
        }

        // These log lines only report the groups and links and do not affect the result.
        ForcesLog.d("$indent[DEBUG-NESTED] Parent group has ${parentGroup.entryLinks?.filter { it.type == "selectionEntryGroup" }?.size ?: 0} entryLink groups")
        parentGroup.entryLinks?.filter { it.type == "selectionEntryGroup" }?.forEach { entryLink ->
            val targetGroup = resources.sharedSelectionEntryGroups[entryLink.targetId]
            ForcesLog.d("$indent  [DEBUG-NESTED] → entryLink: ${entryLink.name} → ${targetGroup?.name} (id=${targetGroup?.id})")
        }

        // Combine direct nested groups and groups from entryLinks
        val allNestedGroups = mutableListOf<SelectionEntryGroupVO>()

        // Add direct nested groups
        parentGroup.selectionEntryGroups?.let { allNestedGroups.addAll(it) }

        // Add groups referenced via entryLinks
        parentGroup.entryLinks?.filter { it.type == "selectionEntryGroup" }?.let { entryLinks ->
            val linkedGroups = entryLinks.mapNotNull { entryLink ->
                resources.sharedSelectionEntryGroups[entryLink.targetId]
            }
            // Direct nested groups come first, then linked ones in link order; links whose
            // targetId has no shared group are skipped.
            allNestedGroups.addAll(linkedGroups)
        }

        // Groups with neither options nor nested groups become null here and are left out of the
        // result.
        return allNestedGroups.mapNotNull { nestedSeg ->
            ForcesLog.d("$indent  [DEBUG-NESTED] Processing nested group: ${nestedSeg.name}")

            // Get options for this nested group
            val rawNestedOptions = availableOptions.filter { option ->
                option.selectionEntryGroup?.id == nestedSeg.id
            }

            ForcesLog.d("$indent  [DEBUG-NESTED] Found ${rawNestedOptions.size} options for nested group '${nestedSeg.name}'")
            ForcesLog.d("$indent  [DEBUG-NESTED] Available options total: ${availableOptions.size}")
            ForcesLog.d("$indent  [DEBUG-NESTED] Looking for selectionEntryGroup.id = ${nestedSeg.id}")

            // Debug: show the options found for this group
            rawNestedOptions.forEach { opt ->
                ForcesLog.d("$indent    [DEBUG-NESTED] → ${opt.name}")
            }

            // Expand model options with weapon sub-options so they're selectable inside this group
            val nestedOptions = rawNestedOptions.map { option ->
                val entry = option.selectionEntry
                if (entry?.type == "model") {
                    // A model selection matches when its entryId ends with the option id or its
                    // name equals the option name.
                    val modelSelections = selection.selections?.filter { sel ->
                        sel.entryId.endsWith(option.id) || sel.name == option.name
                    } ?: emptyList()
                    if (modelSelections.isNotEmpty()) {
                        // Only the first matching model selection supplies the weapons.
                        val weaponOptions = modelSelections.firstOrNull()?.selections
                            ?.mapNotNull { weaponSel ->
                                val weaponEntryId = weaponSel.entryId.substringAfterLast("::")
                                val weaponVO = resources.sharedSelectionEntries[weaponEntryId] ?: return@mapNotNull null
                                SelectionOption(
                                    id = weaponSel.entryId,
                                    name = weaponSel.name,
                                    baseName = weaponSel.name,
                                    type = SelectionOptionType.GROUP_OPTION,
                                    selectionEntry = weaponVO,
                                    isSelected = true,
                                    canSelect = true,
                                    costs = weaponVO.costs,
                                    profiles = weaponVO.profiles,
                                    resolvedRules = weaponVO.resolvedRulesFor(resources)
                                )
                            } ?: emptyList()
                        // The hidden weapons group is attached only when at least one weapon
                        // resolved; otherwise the option stays unchanged.
                        if (weaponOptions.isNotEmpty()) option.copy(
                            nestedGroups = listOf(SelectionGroup(
                                id = "__model_weapons_${option.id}",
                                name = "Weapons",
                                isVisible = false,
                                options = weaponOptions,
                                isExpanded = false,
                                nestedGroups = emptyList()
                            ))
                        ) else option
                    } else option
                } else option
            }

            // Recursively get deeper nested groups
            val recursiveNestedGroups = buildNestedGroupsRecursive(availableOptions, selection, nestedSeg, depth + 1)

            // Only create a group context if this has options OR nested groups
            if (nestedOptions.isNotEmpty() || recursiveNestedGroups.isNotEmpty()) {
                // Calculate count using ALL nested group IDs to match aggregated selections
                // Use entryGroupId (group path) not entryId (option ID)
                val allNestedGroupIds = collectAllNestedGroupIds(nestedSeg)
                // Sums the number of every selection whose entryGroupId contains any id in the
                // subtree, so picks in deeper groups count toward this group too. A number that is
                // not an integer counts as 1, and no selections gives 0. For example, numbers "2",
                // "x" and "3" sum to 6.
                val currentCount = selection.selections?.filter { sel ->
                    allNestedGroupIds.any { groupId -> sel.entryGroupId?.contains(groupId) == true }
                }?.sumOf { it.number.toIntOrNull() ?: 1 } ?: 0

                SelectionGroup(
                    id = nestedSeg.id,
                    name = nestedSeg.name,
                    isVisible = true,
                    options = nestedOptions,
                    isExpanded = false,
                    currentSelections = currentCount,
                    minSelections = nestedSeg.constraints?.firstOrNull { it.type == "min" }?.value?.toIntOrNull(),
                    maxSelections = nestedSeg.constraints?.firstOrNull { it.type == "max" }?.value?.toIntOrNull(),
                    allowMultipleInstances = nestedSeg.constraints?.any { it.type == "max" } ?: false,
                    nestedGroups = recursiveNestedGroups,
                    constraints = nestedSeg.constraints,
                )
            } else {
                null
            }
        }
    }
}
