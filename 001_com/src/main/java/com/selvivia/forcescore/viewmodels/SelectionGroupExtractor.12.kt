package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.usecases.EvaluateOptionVisibilityUseCase
import com.selvivia.forcescore.utils.SelectionEntryClassifier

/**
 * Extracts grouped and ungrouped selection options from a selection entry.
 * Handles mandatory model groups, collective model groups, model group containers,
 * nested group hierarchies, upgrade containers, and standalone groups.
 */
class SelectionGroupExtractor(
    private val resources: RosterEditingResources,
    private val classifier: SelectionEntryClassifier,
    private val evaluateOptionVisibilityUseCase: EvaluateOptionVisibilityUseCase
) {
    /**
     * Detects and extracts selection groups from a selection and its available options.
     *
     * @param selection The saved selection being edited (for existing entries from roster)
     * @param selectionEntry The selection entry definition (for new entries from library that don't exist in roster yet)
     * @param availableOptions Pre-computed list of available options for this selection
     * @param roster The roster containing this selection (for visibility evaluation)
     * @param containingForce The force containing this selection (for visibility evaluation)
     * @param getMaxSelections Delegate to get max selections for an option
     * @return The top-level groups and the options that were not placed in any group
     */
    fun detectSelectionGroups(
        selection: SelectionVO,
        selectionEntry: SelectionEntryVO?,
        availableOptions: List<SelectionOption>,
        roster: RosterVO?,
        containingForce: ForceVO?,
        getMaxSelections: (SelectionOption) -> Int
    ): Pair<List<SelectionGroup>, List<SelectionOption>> {
        // Comprehensive logging for debugging
        ForcesLog.d("========================================")
        ForcesLog.d("EditSelectionViewModel: detectSelectionGroups() for '${selection.name}'")
        ForcesLog.d("  selection.selections count: ${selection.selections?.size ?: 0}")
        selection.selections?.forEach { sel ->
            ForcesLog.d("    - ${sel.name} (entryId: ${sel.entryId}, entryGroupId: ${sel.entryGroupId})")
        }
        ForcesLog.d("  selectionEntry: ${selectionEntry?.id} '${selectionEntry?.name}'")
        ForcesLog.d("  selectionEntry.selectionEntries count: ${selectionEntry?.selectionEntries?.size ?: 0}")
        ForcesLog.d("  selectionEntry.selectionEntryGroups count: ${selectionEntry?.selectionEntryGroups?.size ?: 0}")
        ForcesLog.d("  selectionEntry.entryLinks (type=selectionEntryGroup): ${selectionEntry?.entryLinks?.filter { it.type == "selectionEntryGroup" }?.map { "'${it.name}'→${it.targetId}" }}")
        ForcesLog.d("========================================")

        // The groups list keeps insertion order, so the returned order follows the order of the
        // steps below.
        val groups = mutableListOf<SelectionGroup>()
        val ungroupedOptions = mutableListOf<SelectionOption>()
        // Keys are group IDs or special "__" IDs. These lists become SelectionGroups only after
        // every option has been categorized.
        val optionsByGroup = mutableMapOf<String, MutableList<SelectionOption>>()
        val processedOptionIds = mutableSetOf<String>() // Track which options we've already categorized
        val addedGroupIds = mutableSetOf<String>() // Track groups we've already added to prevent duplicates
        // Every scan below adds to this set before the categorizing loop runs. A group ID added
        // after that loop no longer keeps its options out of optionsByGroup, so any new filter
        // pass must run before it.
        val nestedGroupIds = mutableSetOf<String>() // Track nested group IDs to filter them from top level - ACCUMULATED across all scans

        // Create mandatory model groups if present
        // Pass both selection (for saved entries) and selectionEntry (for new library entries)
        // Returns handled entry IDs so the nested hierarchy scan can skip them
        val modelGroupContainerEntryIds = mutableSetOf<String>()
        // The model-group steps run first so their handled IDs are known before the nested scan
        // and the categorizing loop skip them.
        val mandatoryResult = detectMandatoryModelGroups(selectionEntry, selection, roster, containingForce)
        groups.addAll(mandatoryResult.groups)
        modelGroupContainerEntryIds.addAll(mandatoryResult.handledEntryIds)

        // Create collective group for mandatory group-only models if applicable
        val collectiveResult = detectCollectiveModelGroups(selectionEntry, selection)
        groups.addAll(collectiveResult.groups)
        modelGroupContainerEntryIds.addAll(collectiveResult.handledEntryIds)

        // Child groups of the entry that hold models are drawn as model groups
        selectionEntry?.selectionEntryGroups?.forEach { group ->
            when {
                // The branches are exclusive, and the first classifier that matches decides how
                // the group is built.
                classifier.isSelectionEntryGroupWithModels(group) -> {
                    val containerResult = detectModelGroupContainers(group, selection, roster, containingForce)
                    groups.addAll(containerResult.groups)
                    modelGroupContainerEntryIds.addAll(containerResult.handledEntryIds)
                }
                classifier.isFixedCountModelSubGroup(group) -> {
                    val fixedSubGroupResult = detectFixedCountModelSubGroups(group, selection, roster, containingForce, addedGroupIds)
                    groups.addAll(fixedSubGroupResult.groups)
                    modelGroupContainerEntryIds.addAll(fixedSubGroupResult.handledEntryIds)
                    addedGroupIds.addAll(fixedSubGroupResult.addedGroupIds)
                }
                classifier.isInlineMultiModelGroupWithFixedLeader(group) -> {
                    val poolLeaderResult = detectInlineMultiModelPoolGroups(group, selection, roster, containingForce)
                    groups.addAll(poolLeaderResult.groups)
                    modelGroupContainerEntryIds.addAll(poolLeaderResult.handledEntryIds)
                }
            }
        }

        // Groups unwrapped from composition containers are added as-is and count as handled
        unwrapCompositionContainers(selectionEntry, selection).forEach { innerGroup ->
            groups.add(innerGroup)
            // Unwrapped groups count as both added and handled, so later passes neither rebuild
            // them nor place their options elsewhere.
            addedGroupIds.add(innerGroup.id)
            modelGroupContainerEntryIds.add(innerGroup.id)
        }

        // These are roster selection instance IDs, not entry IDs.
        val selectedEntryIds = selection.selections?.map { it.id }?.toSet() ?: emptySet()

        // CRITICAL: Scan ALL groups at top level for nested group structures BEFORE categorizing options
        // This must happen before processing options so we can filter them out properly
        selectionEntry?.selectionEntryGroups?.forEach { parentGroup ->
            ForcesLog.d("  [detectSelectionGroups] Scanning parent group: ${parentGroup.name} for nested groups")

            // Skip drawing nested hierarchy for groups already drawn as model groups above
            if (parentGroup.id in modelGroupContainerEntryIds) {
                ForcesLog.d("  [detectSelectionGroups] ✗ SKIPPING nested hierarchy for '${parentGroup.name}' (drawn as a model card)")
                return@forEach
            }

            // Try to build nested hierarchy for this group
            val nestedHierarchy = buildNestedGroupHierarchy(parentGroup, selectedEntryIds, selection, roster, containingForce)

            if (nestedHierarchy != null) {
                ForcesLog.d("  [detectSelectionGroups] Built nested hierarchy for: ${parentGroup.name}")
                ForcesLog.d("  [detectSelectionGroups] ➤ ADDING NESTED HIERARCHY GROUP: '${nestedHierarchy.name}' (id=${nestedHierarchy.id}, nestedGroups=${nestedHierarchy.nestedGroups.size})")
                groups.add(nestedHierarchy)
                // Nested groups of a built hierarchy are kept out of the top level and their
                // options marked processed, so they show only inside this hierarchy.
                addedGroupIds.add(nestedHierarchy.id)

                // Filter all nested group IDs from top level
                nestedHierarchy.nestedGroups.forEach { nestedGroup ->
                    ForcesLog.d("    → Filtering nested group: ${nestedGroup.name} (id=${nestedGroup.id})")
                    nestedGroupIds.add(nestedGroup.id)
                    // Also mark all options inside as processed
                    nestedGroup.options.forEach { opt -> processedOptionIds.add(opt.id) }
                }
            } else {
                // A group holding only nested groups, without entries or links of its own, is a pure container
                val hasNestedGroups = !parentGroup.selectionEntryGroups.isNullOrEmpty()
                val hasDirectEntries = !parentGroup.selectionEntries.isNullOrEmpty()
                val hasDirectLinks = !parentGroup.entryLinks.isNullOrEmpty()

                if (hasNestedGroups && !hasDirectEntries && !hasDirectLinks) {
                    // This is a CONTAINER group - create a SelectionGroup for each nested group
                    ForcesLog.d("    → Pure container group detected: ${parentGroup.name}")

                    val nestedGroups = parentGroup.selectionEntryGroups?.mapNotNull { nestedGroup ->
                        ForcesLog.d("      → Processing nested group for container: ${nestedGroup.name}")

                        // Find options for this nested group
                        val regimentOptions = availableOptions.filter { opt ->
                            opt.selectionEntryGroup?.id == nestedGroup.id
                        }

                        // A nested group with no available options yields null and is dropped, and
                        // its ID is not filtered. The container is added only if at least one
                        // nested group kept options.
                        if (regimentOptions.isEmpty()) {
                            ForcesLog.d("        → No options found for: ${nestedGroup.name}")
                            null
                        } else {
                            ForcesLog.d("        → Found ${regimentOptions.size} options for: ${nestedGroup.name}")

                            // Mark options as processed and this group as filtered
                            nestedGroupIds.add(nestedGroup.id)
                            regimentOptions.forEach { opt -> processedOptionIds.add(opt.id) }

                            SelectionGroup(
                                id = nestedGroup.id,
                                name = nestedGroup.name,
                                isCollapsible = false,
                                options = regimentOptions,
                                constraints = nestedGroup.constraints,
                                isFlattened = nestedGroup.flatten == "true"
                            )
                        }
                    } ?: emptyList()

                    if (nestedGroups.isNotEmpty()) {
                        ForcesLog.d("  [detectSelectionGroups] ➤ ADDING CONTAINER GROUP: '${parentGroup.name}' with ${nestedGroups.size} nested groups")
                        groups.add(
                            SelectionGroup(
                                id = parentGroup.id,
                                name = parentGroup.name,
                                isCollapsible = true,
                                options = emptyList(), // No direct options, all in nested groups
                                constraints = parentGroup.constraints,
                                nestedGroups = nestedGroups,
                                isFlattened = parentGroup.flatten == "true"
                            )
                        )
                        addedGroupIds.add(parentGroup.id)
                    }
                } else {
                    // FALLBACK: This parent may still contain nested groups we need to filter
                    parentGroup.selectionEntryGroups?.forEach { nestedGroup ->
                        ForcesLog.d("    → Found nested group to filter: ${nestedGroup.name} (id=${nestedGroup.id})")
                        // Even without a hierarchy, the parent's inline child groups are kept out
                        // of the top level. The parent itself may still become a regular group.
                        nestedGroupIds.add(nestedGroup.id)
                    }
                }
            }
        }

        // Linked groups of the entry that hold flattened child groups become one container
        // whose own options and child groups are promoted from the link
        selectionEntry?.entryLinks?.filter { it.type == "selectionEntryGroup" }?.forEach { link ->
            val shared = resources.sharedSelectionEntryGroups[link.targetId] ?: return@forEach
            val entryGroup = asLinkedGroup(shared, link)
            // Skipped when the linked group has no child groups, has none flattened, or was
            // already added. Such links are left to the later passes.
            if (entryGroup.selectionEntryGroups.isNullOrEmpty() || !anyFlattened(entryGroup) ||
                entryGroup.id in addedGroupIds) return@forEach

            val linkScopeVisible = evaluateOptionVisibilityUseCase.execute(null, link, shared, roster, selection, containingForce)
            // The group's own constraints apply; the link's are used when the group has none
            val linkConstraints = entryGroup.constraints?.takeIf { it.isNotEmpty() }
                ?: link.constraints
            // Max is parsed through Double, so "2.0" gives 2. A missing, unparseable, zero or
            // negative max becomes null.
            val maxVal = linkConstraints?.find { it.type == "max" }
                ?.value?.toDoubleOrNull()?.toInt()?.takeIf { v -> v > 0 }

            val groupOptions = availableOptions.filter { it.selectionEntryGroup?.id == entryGroup.id }
            val promoted = limited(maxVal, groupOptions, null).toMutableList()
            // The linked group's own ID is filtered so its options are not built again as a
            // regular group.
            nestedGroupIds.add(entryGroup.id)
            promoted.forEach { processedOptionIds.add(it.id) }

            // Flattened wrapper groups are replaced by their own nested groups
            val nested = collect(
                nestedGroupIds, linkScopeVisible, roster, selection, containingForce, availableOptions,
                promoted, processedOptionIds, maxVal, entryGroup
            ).flatMap { g -> if (g.id.startsWith("__flat_")) g.nestedGroups else listOf(g) }

            // This return comes after the group's options and child IDs have been added to the
            // filter sets. A hidden linked group therefore still keeps its options out of the top
            // level and out of the ungrouped list.
            if (!linkScopeVisible) return@forEach
            if (promoted.isEmpty() && nested.isEmpty()) return@forEach
            val currentCount = countPicked(selection, promoted) + nested.sumOf { countIn(selection, it) }
            groups.add(SelectionGroup(
                id = entryGroup.id,
                name = link.name.ifEmpty { entryGroup.name },
                isCollapsible = true,
                options = promoted,
                constraints = linkConstraints,
                nestedGroups = nested,
                currentCount = currentCount,
                minCount = linkConstraints?.find { it.type == "min" && it.scope == "parent" }?.value?.toDoubleOrNull()?.toInt() ?: 0,
                maxCount = linkConstraints?.find { it.type == "max" && it.scope == "parent" }?.value?.toDoubleOrNull()?.toInt(),
                showAggregatedCount = true
            ))
            addedGroupIds.add(entryGroup.id)
        }

        // Find the root entry link that defines this selection
        val definitionEntryLink = resources.rootSelectionEntryLinks.values.find {
            // Saved entry IDs may be paths joined by "::", and the last segment is the entry's own
            // ID; "a::b::c" gives "c". An entryId with no "::" is compared whole.
            it.targetId == selection.entryId.split("::").lastOrNull() || it.targetId == selectionEntry?.id
        }

        // For each group linked from the definition, filter its nested groups from the top level
        definitionEntryLink?.entryLinks?.forEach { link ->
            if (link.type != "selectionEntryGroup") return@forEach

            // Groups linked from the definition only get their nested groups filtered here. The
            // group itself is added after the regular groups, and only if no regular group with
            // the same ID was created.
            val actualGroup = resources.sharedSelectionEntryGroups[link.targetId]
            if (actualGroup == null) {
                return@forEach
            }

            ForcesLog.d("  [detectSelectionGroups] Scanning faction-added group: ${actualGroup.name} for nested groups")

            // Try to build nested hierarchy for this group
            val nestedHierarchy = buildNestedGroupHierarchy(actualGroup, selectedEntryIds, selection, roster, containingForce)

            if (nestedHierarchy != null) {
                ForcesLog.d("  [detectSelectionGroups] Built nested hierarchy for faction-added: ${actualGroup.name} (will be added later)")
                // CRITICAL: Filter nested groups from top level
                nestedHierarchy.nestedGroups.forEach { nestedGroup ->
                    ForcesLog.d("    → Filtering nested group: ${nestedGroup.name} (id=${nestedGroup.id})")
                    nestedGroupIds.add(nestedGroup.id)
                    // Also mark all options inside as processed
                    nestedGroup.options.forEach { opt -> processedOptionIds.add(opt.id) }
                }
            } else {
                // If no nested hierarchy detected, still collect nested group IDs from this group
                collectNestedGroupIds(nestedGroupIds, actualGroup, 0)
            }
        }

        ForcesLog.d("  [detectSelectionGroups] Will filter ${nestedGroupIds.size} nested groups from top level")

        // Pre-scan entry links that are OPTIONS (type == "selectionEntry") and have child
        // entryLinks to groups. When the option is selected, those groups are pre-filtered
        // so they don't leak as top-level groups.
        selectionEntry?.entryLinks?.forEach { link ->
            if (link.type != "selectionEntry") return@forEach

            // Only process dormant groups if the parent option is SELECTED
            if (!availableOptions.any { it.id == link.targetId && it.isSelected }) return@forEach

            link.entryLinks?.forEach { childLink ->
                if (childLink.type != "selectionEntryGroup") return@forEach

                val containerGroup = resources.sharedSelectionEntryGroups[childLink.targetId]
                if (containerGroup == null) {
                    return@forEach
                }

                // Add the container group ID to nested filter list
                // This prevents it from being processed as a top-level group
                nestedGroupIds.add(containerGroup.id)
                ForcesLog.d("  [detectSelectionGroups] Pre-filtering container group '${containerGroup.name}' (from selected option '${link.name}')")

                // Also pre-filter any nested groups inside the container
                containerGroup.entryLinks?.forEach { nestedLink ->
                    if (nestedLink.type == "selectionEntryGroup") {
                        val nestedGroup = resources.sharedSelectionEntryGroups[nestedLink.targetId]
                        if (nestedGroup != null) {
                            nestedGroupIds.add(nestedGroup.id)
                            ForcesLog.d("  [detectSelectionGroups] Pre-filtering sub-group '${nestedGroup.name}'")
                        }
                    }
                }
                containerGroup.selectionEntryGroups?.forEach { nestedGroup ->
                    nestedGroupIds.add(nestedGroup.id)
                    ForcesLog.d("  [detectSelectionGroups] Pre-filtering inline sub-group '${nestedGroup.name}'")
                }
            }
        }

        // Pre-scan all available groups to detect nested structures and collect nested group IDs
        // This ensures we know which groups are nested BEFORE we process any options
        ForcesLog.d("  [detectSelectionGroups] PASS 1: Pre-scanning all groups for nested hierarchies")

        // Get unique selectionEntryGroups from available options
        val groupsToScan = availableOptions
            .mapNotNull { it.selectionEntryGroup }
            .distinctBy { it.id }

        ForcesLog.d("  [detectSelectionGroups PASS1] Found ${groupsToScan.size} unique groups to scan:")
        groupsToScan.forEach { group ->
            ForcesLog.d("    [PASS1] Group: ${group.name} (id=${group.id})")
            group.entryLinks?.forEach { link ->
                if (link.type == "selectionEntryGroup") {
                    ForcesLog.d("      [PASS1] → Has entryLink to group: ${link.name} (targetId=${link.targetId})")
                }
            }
        }

        groupsToScan.forEach { group ->
            // Check if this group has nested selectionEntryGroups
            val hasNestedGroups = !group.selectionEntryGroups.isNullOrEmpty()

            if (hasNestedGroups) {
                // The `!!` holds because hasNestedGroups was checked just above.
                ForcesLog.d("  [detectSelectionGroups PASS1] Group '${group.name}' has ${group.selectionEntryGroups!!.size} nested groups")
                group.selectionEntryGroups?.forEach { nestedGroup ->
                    ForcesLog.d("    [PASS1] → Adding to filter: ${nestedGroup.name} (id=${nestedGroup.id})")
                    nestedGroupIds.add(nestedGroup.id)

                    // CRITICAL: Also recursively collect ALL deeply nested groups
                    addDeepNestedIds(nestedGroupIds, nestedGroup)
                }
            }

            // ALSO check for entryLinks to groups
            // Collect ALL entryLinks targets that point to groups, regardless of whether
            // they currently have options in availableOptions
            val entryGroupLinks = group.entryLinks?.filter { it.type == "selectionEntryGroup" }

            if (!entryGroupLinks.isNullOrEmpty()) {
                ForcesLog.d("  [detectSelectionGroups PASS1] Group '${group.name}' has ${entryGroupLinks.size} entryLinks to groups")
                for (entryLink in entryGroupLinks) {
                    val targetGroup = resources.sharedSelectionEntryGroups[entryLink.targetId]
                    if (targetGroup != null) {
                        // ALWAYS add the linked group ID to the filter list
                        ForcesLog.d("    [PASS1] → Adding entryLink target to filter: ${targetGroup.name} (id=${targetGroup.id})")
                        // Linked targets are filtered even when none of their options is available
                        // now.
                        nestedGroupIds.add(targetGroup.id)

                        // CRITICAL: Also recursively collect ALL deeply nested groups in this target group
                        addDeepNestedIds(nestedGroupIds, targetGroup)
                    }
                }
            }
        }

        ForcesLog.d("  [detectSelectionGroups] After PASS 1: Will filter ${nestedGroupIds.size} nested groups from top level")

        // Categorize all available options
        ForcesLog.d("  [detectSelectionGroups] PASS 2: Processing ${availableOptions.size} available options")
        availableOptions.forEach { option ->
            if (option.selectionEntry?.type == "model" && option.selectionEntryGroup != null) {
                ForcesLog.d("    → Model option: ${option.name} (group=${option.selectionEntryGroup.name}, parentId=${option.parentId})")
            }
        }

        // Before categorizing, learn the group-link targets each upgrade
        // option embeds (its child selectionEntry's entryLinks typed
        // selectionEntryGroup). These must not leak as top-level groups.
        availableOptions.forEach { opt ->
            if (isUpgradeWithGroupLinks(opt)) {
                opt.selectionEntry?.entryLinks
                    ?.filter { it.type == "selectionEntryGroup" }
                    ?.forEach { nestedGroupIds.add(it.targetId) }
            }
        }

        // Branch order decides where an option lands. Options with a parent ID or inside a
        // model-group container are consumed first, and any option that carries a
        // selectionEntryGroup never reaches the upgrade, nested-selection or weapon branches.
        availableOptions.forEach { option ->
            when {
                // Skip nested model options - they're inside group containers
                option.parentId != null -> {
                    // Options with a parentId belong to a model or container built elsewhere and
                    // are never placed at the top level.
                    ForcesLog.d("  [detectSelectionGroups] Skipping option with parentId: ${option.name} (parentId=${option.parentId})")
                    processedOptionIds.add(option.id)
                }
                // Skip model group containers - they're handled above
                option.selectionEntry?.id in modelGroupContainerEntryIds ||
                option.selectionEntryGroup?.id in modelGroupContainerEntryIds ||
                option.id in modelGroupContainerEntryIds -> {
                    ForcesLog.d("  [detectSelectionGroups] Skipping model group container option: ${option.name}")
                    processedOptionIds.add(option.id)
                }
                option.selectionEntryGroup != null -> {
                    val groupId = option.selectionEntryGroup.id
                    val groupName = option.selectionEntryGroup.name

                    // ALWAYS filter nested group IDs
                    if (groupId in nestedGroupIds) {
                        ForcesLog.d("  [detectSelectionGroups] Skipping nested group option: ${option.name} (group=${groupName})")
                        processedOptionIds.add(option.id)
                    } else {
                        // Non-nested group - add normally
                        ForcesLog.d("  [detectSelectionGroups] Adding to group '${groupName}': ${option.name} (type=${option.selectionEntry?.type})")
                        optionsByGroup.getOrPut(groupId) { mutableListOf() }.add(option)
                        processedOptionIds.add(option.id)
                    }
                }
                // This branch is reached only by options without a selectionEntryGroup. If no
                // sub-group is found, the upgrade is shown as a plain ungrouped option.
                isUpgradeWithGroupLinks(option) -> {
                    // An upgrade option whose embedded child entry links to groups:
                    // surface them as real groups gated on the upgrade toggle.
                    val subGroups = linkedGroupSubGroups(option, selection, selectedEntryIds, roster, containingForce, addedGroupIds)
                    if (subGroups.isNotEmpty()) {
                        val containerId = "__container_${option.id}"
                        // The metadata copy gets a "__container_metadata_" ID so it never collides
                        // with the real option's ID, which is marked processed below. The
                        // conversion loop finds it by this prefix.
                        val metadataOption = option.copy(
                            id = "__container_metadata_${option.id}",
                            type = SelectionOptionType.GROUP_OPTION
                        )
                        // Each cost is truncated to Int before summing: "15" and "2.5" give 15 + 2
                        // = 17. An unparseable value counts as 0, and no costs give 0.
                        val baseCost = option.costs?.sumOf { it.value.toDoubleOrNull()?.toInt() ?: 0 } ?: 0
                        groups.add(SelectionGroup(
                            id = containerId,
                            name = option.displayName,
                            isCollapsible = true,
                            options = listOf(metadataOption),
                            isExplicitlySelected = option.isSelected,
                            baseCost = baseCost,
                            isToggleGroup = true,
                            isContainerGroup = true,
                            nestedGroups = subGroups
                        ))
                        addedGroupIds.add(containerId)
                        processedOptionIds.add(option.id)
                    } else {
                        ungroupedOptions.add(option)
                        processedOptionIds.add(option.id)
                    }
                }
                hasNestedSelections(option) -> {
                    // Check if this is a countable model first
                    val isCountable = option.selectionEntry?.type == "model" && getMaxSelections(option) > 1
                    if (isCountable) {
                        // For countable models, show the nested selections as a generic "Equipment" group
                        ForcesLog.d("  [detectSelectionGroups] Countable model with nested selections: ${option.name}")
                        val nestedOptions = getNestedSelectionsAsOptions(option, selection)

                        val modifiedOption = option.copy(
                            nestedGroups = if (nestedOptions.isNotEmpty()) {
                                listOf(
                                    SelectionGroup(
                                        id = "__nested_${option.id}",
                                        name = "Equipment",
                                        isCollapsible = false,
                                        options = nestedOptions,
                                        isExplicitlySelected = false,
                                        isToggleGroup = false
                                    )
                                )
                            } else null
                        )
                        ungroupedOptions.add(modifiedOption)
                        processedOptionIds.add(option.id)
                        // Mark nested options as processed so they don't appear separately
                        nestedOptions.forEach { processedOptionIds.add(it.id) }
                    } else {
                        // Other options with nested selections become containers
                        // with their nested options and nested groups
                        val containerId = "__container_${option.id}"
                        val nestedOptions = getNestedSelectionsAsOptions(option, selection)
                        val nestedGroups = linkedGroupSubGroups(option, selection, selectedEntryIds, roster, containingForce, addedGroupIds)

                        if (nestedGroups.isNotEmpty()) {
                            // Has nested groups - create container with metadata option, nested options and nested groups
                            val metadataOption = option.copy(
                                id = "__container_metadata_${option.id}",
                                type = SelectionOptionType.GROUP_OPTION
                            )
                            val baseCost = option.costs?.sumOf { it.value.toDoubleOrNull()?.toInt() ?: 0 } ?: 0
                            val containerGroup = SelectionGroup(
                                id = containerId,
                                name = option.displayName,
                                isCollapsible = true,
                                options = listOf(metadataOption) + nestedOptions, // Both metadata and nested options
                                isExplicitlySelected = option.isSelected,
                                baseCost = baseCost,
                                isToggleGroup = true,
                                isContainerGroup = true,
                                nestedGroups = nestedGroups
                            )
                            groups.add(containerGroup)
                            addedGroupIds.add(containerId)
                            // Mark both the option and nested options as processed
                            processedOptionIds.add(option.id)
                            nestedOptions.forEach { processedOptionIds.add(it.id) }
                        } else if (nestedOptions.isNotEmpty()) {
                            // Has flat nested options only - group with parent option for countable handling
                            val containerGroup = optionsByGroup.getOrPut(containerId) { mutableListOf() }

                            // Add the parent option itself first as the container's metadata option
                            val parentWithoutNested = option.copy(
                                id = "__container_metadata_${option.id}",
                                type = SelectionOptionType.GROUP_OPTION
                            )
                            containerGroup.add(parentWithoutNested)

                            // Add nested options so they're detected as countable equipment
                            containerGroup.addAll(nestedOptions)
                            processedOptionIds.add(option.id)
                            // Mark nested options as processed so they don't appear separately
                            nestedOptions.forEach { processedOptionIds.add(it.id) }
                        } else {
                            // No nested options or groups - just add as-is
                            ForcesLog.d("  [detectSelectionGroups] Adding to ungrouped: ${option.name}")
                            ungroupedOptions.add(option)
                            processedOptionIds.add(option.id)
                        }
                    }
                }
                isWeaponGroup(option) -> {
                    // Add to weapons group for later processing
                    val weaponsGroup = optionsByGroup.getOrPut("__weapons__") { mutableListOf() }
                    weaponsGroup.add(option)
                    processedOptionIds.add(option.id)
                }
                else -> {
                    // This is a regular option - add normally
                    ForcesLog.d("  [detectSelectionGroups] Adding to ungrouped: ${option.name}")
                    ungroupedOptions.add(option)
                    processedOptionIds.add(option.id)
                }
            }
        }

        // Convert optionsByGroup to SelectionGroups with parent-child relationships
        optionsByGroup.forEach { (groupId, groupOptions) ->
            // CRITICAL: Skip creating group if it's flagged as a nested group
            if (groupId in nestedGroupIds) {
                val groupName = groupOptions.firstOrNull()?.selectionEntryGroup?.name
                ForcesLog.d("  [detectSelectionGroups] Skipping creation of nested group: $groupName (id=$groupId)")
                return@forEach
            }

            // Use first option's group name
            val actualGroupName = groupOptions.firstOrNull()?.selectionEntryGroup?.name ?: ""
            // Special "__" IDs get fixed labels. "Unknown Group" is used when the first option
            // carries no group name.
            val groupName = when {
                groupId == "__mandatory__" -> "Mandatory Equipment"
                groupId == "__weapons__" -> "Weapons"
                groupId == "__optional__" -> "Optional Upgrades"
                // Nested container - use the display name from the first option
                groupId.startsWith("__container_") -> groupOptions.firstOrNull()?.displayName ?: "Unknown Container"
                // Model group - take the model name from the parent selection
                groupId.startsWith("__model_") -> {
                    // The ID after "__model_" is a roster selection ID, and that selection's name
                    // labels the group.
                    val parentId = groupId.removePrefix("__model_")
                    val modelName = selection.selections?.find { it.id == parentId }?.name
                    modelName ?: "Unknown Model"
                }
                actualGroupName.isNotEmpty() -> actualGroupName
                else -> "Unknown Group"
            }

            // Determine if this group is collapsible based on structure
            val isCollapsible = when {
                groupId == "__mandatory__" || groupId == "__weapons__" || groupId == "__optional__" -> false
                // Nested containers and model containers are collapsible
                groupId.startsWith("__container_") || groupId.startsWith("__model_") -> true
                else -> isCollapsibleGroupStructure(groupOptions, groupId)
            }

            // Check if this should be a toggle group
            // but NOT for model groups
            val isToggleGroup = when {
                groupId.startsWith("__model_") -> false
                // Container groups use toggle pattern if their metadata option is an upgrade
                groupId.startsWith("__container_") -> {
                    // Only a metadata option whose entry is an upgrade makes the container a
                    // toggle group. Containers made from other option types stay plain collapsible
                    // groups.
                    val metadataOption = groupOptions.find { it.id.startsWith("__container_metadata_") }
                    metadataOption != null && metadataOption.selectionEntry != null &&
                    metadataOption.selectionEntry.type == "upgrade"
                }
                else -> false
            }

            // Get group constraints
            val groupConstraints = groupOptions.firstOrNull()?.selectionEntryGroup?.constraints

            if (actualGroupName.contains("Turret", ignoreCase = true) && groupConstraints != null) {
                groupConstraints.forEach { _ -> }
            }

            // Get the source group for nesting, constraints and visibility
            val sourceGroup = groupOptions.firstOrNull()?.selectionEntryGroup

            ForcesLog.d("  [DEBUG-NESTED] sourceGroup=${sourceGroup?.name}, has selectionEntryGroups=${sourceGroup?.selectionEntryGroups?.size ?: 0}")
            ForcesLog.d("  [DEBUG-NESTED] Options in this group: ${groupOptions.size}")
            groupOptions.forEach { opt ->
                ForcesLog.d("    [DEBUG-NESTED] → ${opt.name} (selectionEntryGroup=${opt.selectionEntryGroup?.name})")
            }
            sourceGroup?.selectionEntryGroups?.forEach { nestedGroup ->
                ForcesLog.d("    [DEBUG-NESTED] Nested group in sourceGroup: ${nestedGroup.name} (id=${nestedGroup.id})")
            }

            // Build nested SelectionGroups only if sourceGroup has selectionEntryGroups OR entryLinks to groups
            val hasNestedSelectionEntryGroups = sourceGroup?.selectionEntryGroups != null
            val hasNestedEntryLinks = sourceGroup?.entryLinks?.any { it.type == "selectionEntryGroup" } == true
            val nestedGroups = if ((hasNestedSelectionEntryGroups || hasNestedEntryLinks) && sourceGroup != null) {
                // Pass availableOptions to find nested group options
                buildNestedGroupsRecursive(availableOptions, selection, sourceGroup, 0)
            } else {
                emptyList()
            }
            val localNestedGroupIds = nestedGroups.map { it.id }.toSet()
            ForcesLog.d("  [detectSelectionGroups] Creating group '$groupName': options=${groupOptions.size}, nestedGroups=${nestedGroups.size}")
            nestedGroups.forEach { nestedGroup ->
                ForcesLog.d("    → Nested group: ${nestedGroup.name} (${nestedGroup.options.size} options)")
            }

            // Filter out options that belong to the nested groups built above
            val filteredOptions = groupOptions.filter { option ->
                val optionGroupId = option.selectionEntryGroup?.id
                // Options that belong to a nested group built above are dropped from the parent so
                // they appear only once. Options with no group stay.
                optionGroupId == null || optionGroupId !in localNestedGroupIds
            }.map { option ->
                if (option.selectionEntry?.type == "model") {
                    // A model option gets its weapon slot-groups as nested groups
                    val modelEntry = option.selectionEntry
                    // Find the selected version of this model in the roster
                    val selectedModel = selection.selections
                        ?.filter { sel -> sel.entryId.endsWith(option.id) || sel.name == option.name }
                        ?.firstOrNull()

                    val weaponGroups = mutableListOf<SelectionGroup>()
                    ForcesLog.d("  [detectSelectionGroups][model-children] model='${option.name}' entry=${modelEntry.id}")
                    ForcesLog.d("    selectionEntryGroups: ${modelEntry.selectionEntryGroups?.map { it.name }}")
                    val entryGroupLinks = modelEntry.entryLinks?.filter { it.type == "selectionEntryGroup" }
                    ForcesLog.d("    entryLinks(type=selectionEntryGroup): ${entryGroupLinks?.map { "${it.name}→${it.targetId}" }}")

                    if (!modelEntry.selectionEntryGroups.isNullOrEmpty()) {
                        val selectedSelEntryIds = selectedModel?.selections
                            ?.map { it.entryId.substringAfterLast("::") }
                            ?.toSet() ?: emptySet()
                        // A model not yet in the roster gets a "__pending_" instance ID, so only
                        // options whose parentId carries that same ID are collected for it.
                        val modelInstanceId = selectedModel?.id ?: "__pending_${option.id}"
                        // Iterate ALL weapon slot-groups of the model
                        modelEntry.selectionEntryGroups?.forEach { weaponGroupVO ->
                            val weaponOptions = availableOptions.filter { opt ->
                                opt.parentId == modelInstanceId &&
                                    opt.selectionEntryGroup?.id == weaponGroupVO.id
                            }
                            if (weaponOptions.isEmpty()) return@forEach

                            val groupEntryIds = mutableSetOf<String>().apply {
                                weaponGroupVO.selectionEntries?.forEach { add(it.id) }
                                weaponGroupVO.entryLinks
                                    ?.filter { it.type == "selectionEntry" }
                                    ?.forEach { add(it.targetId) }
                            }
                            // `number` is cumulative across the model's
                            // fields; divide by model count for per-model weapon count.
                            val modelCount = selectedModel?.number?.toIntOrNull() ?: 1
                            val currentWeaponCount = selectedModel?.selections
                                ?.sumOf { sel ->
                                    val selId = sel.entryId.substringAfterLast("::")
                                    if (selId in groupEntryIds) (sel.number?.toIntOrNull() ?: 1) else 0
                                } ?: 0
                            val perModelWeaponCount = currentWeaponCount / modelCount

                            weaponGroups.add(
                                SelectionGroup(
                                    id = "__model_${modelInstanceId}_group_${weaponGroupVO.id}",
                                    name = weaponGroupVO.name,
                                    isCollapsible = false,
                                    options = weaponOptions,
                                    isToggleGroup = false,
                                    constraints = weaponGroupVO.constraints,
                                    nestedGroups = emptyList(),
                                    currentCount = perModelWeaponCount,
                                    minCount = weaponGroupVO.constraints?.find { it.type == "min" }?.value?.toIntOrNull(),
                                    maxCount = weaponGroupVO.constraints?.find { it.type == "max" }?.value?.toIntOrNull(),
                                    showAggregatedCount = true
                                )
                            )
                            ForcesLog.d("  [detectSelectionGroups] Model '${option.name}' → weapon group '${weaponGroupVO.name}' with ${weaponOptions.size} options (current=$perModelWeaponCount)")
                        }
                    }

                    // Without slot-groups, use the groups linked from the model
                    if (weaponGroups.isEmpty()) {
                        // A fresh set is passed so that groups found for a model's children are
                        // not recorded in addedGroupIds and don't block top-level groups with the
                        // same ID.
                        weaponGroups.addAll(linkedGroupSubGroups(option, selection, selectedEntryIds, roster, containingForce, mutableSetOf()))
                    }

                    // Still nothing: list the model's selected weapons as a plain "Weapons" group
                    if (weaponGroups.isEmpty() && selectedModel != null) {
                        // This only runs for a selected model. Each chosen weapon is looked up by
                        // the last "::" segment of its entryId, and selections with no shared
                        // entry are dropped.
                        val weaponOptions = selectedModel.selections?.mapNotNull { weaponSel ->
                            val weaponEntryId = weaponSel.entryId.substringAfterLast("::")
                            val weaponEntry = resources.sharedSelectionEntries[weaponEntryId]
                            if (weaponEntry != null) {
                                SelectionOption(
                                    weaponSel.entryId,
                                    weaponSel.name,
                                    weaponSel.name,
                                    SelectionOptionType.GROUP_OPTION,
                                    null,
                                    weaponEntry,
                                    null,
                                    true,
                                    true,
                                    weaponEntry.costs,
                                    weaponEntry.profiles,
                                    resolvedRulesFor(weaponEntry, resources)
                                )
                            } else null
                        } ?: emptyList()
                        if (weaponOptions.isNotEmpty()) {
                            weaponGroups.add(
                                SelectionGroup(
                                    id = "__model_weapons_${option.id}",
                                    name = "Weapons",
                                    isCollapsible = false,
                                    options = weaponOptions,
                                    isToggleGroup = false,
                                    nestedGroups = emptyList()
                                )
                            )
                        }
                    }

                    if (weaponGroups.isNotEmpty()) {
                        option.copy(nestedGroups = weaponGroups)
                    } else {
                        option
                    }
                } else if (option.selectionEntry?.type == "upgrade" &&
                    !option.selectionEntry.selectionEntries.isNullOrEmpty()) {
                    // An upgrade holding models gets the weapon slot-groups of its selected models
                    val upgradeSelection = selection.selections?.find { sel ->
                        sel.entryId.endsWith(option.id) || sel.name == option.name
                    }
                    if (upgradeSelection != null) {
                        val modelWeaponGroups = mutableListOf<SelectionGroup>()
                        option.selectionEntry.selectionEntries?.forEach { childEntry ->
                            if (childEntry.type != "model" || childEntry.selectionEntryGroups.isNullOrEmpty()) return@forEach

                            val childModel = upgradeSelection.selections?.find { sel ->
                                sel.entryId.endsWith(childEntry.id) || sel.name == childEntry.name
                            }
                            val childParentId = childModel?.id ?: "__pending_${childEntry.id}"
                            childEntry.selectionEntryGroups?.forEach { weaponGroup ->
                                val weaponOptions = availableOptions.filter { opt ->
                                    opt.parentId == childParentId &&
                                        opt.selectionEntryGroup?.id == weaponGroup.id
                                }
                                if (weaponOptions.isEmpty()) return@forEach

                                val modelCount = childModel?.number?.toIntOrNull() ?: 1
                                val rawCount = childModel?.selections
                                    ?.sumOf { sel ->
                                        val selEntryId = sel.entryId.substringAfterLast("::")
                                        val groupEntryIds = mutableSetOf<String>().apply {
                                            weaponGroup.selectionEntries?.forEach { add(it.id) }
                                            weaponGroup.entryLinks
                                                ?.filter { it.type == "selectionEntry" }
                                                ?.forEach { add(it.targetId) }
                                        }
                                        if (selEntryId in groupEntryIds) (sel.number?.toIntOrNull() ?: 1) else 0
                                    } ?: 0
                                val currentCount = rawCount / modelCount

                                modelWeaponGroups.add(
                                    SelectionGroup(
                                        id = "__model_${childParentId}_group_${weaponGroup.id}",
                                        name = "${childEntry.name}: ${weaponGroup.name}",
                                        isCollapsible = false,
                                        options = weaponOptions,
                                        isToggleGroup = false,
                                        constraints = weaponGroup.constraints,
                                        nestedGroups = emptyList(),
                                        currentCount = currentCount,
                                        minCount = weaponGroup.constraints?.find { it.type == "min" }?.value?.toIntOrNull(),
                                        maxCount = weaponGroup.constraints?.find { it.type == "max" }?.value?.toIntOrNull(),
                                        showAggregatedCount = true
                                    )
                                )
                            }
                        }
                        if (modelWeaponGroups.isNotEmpty()) {
                            option.copy(nestedGroups = modelWeaponGroups)
                        } else {
                            option
                        }
                    } else {
                        option
                    }
                } else {
                    option
                }
            }

            ForcesLog.d("  [detectSelectionGroups] After filtering nested: filteredOptions=${filteredOptions.size}")
            filteredOptions.forEach { opt ->
                ForcesLog.d("    → ${opt.name} (type=${opt.selectionEntry?.type}, id=${opt.id}, hasNestedGroups=${!opt.nestedGroups.isNullOrEmpty()})")
            }

            // Enrich parent group with nested group aggregation
            // Calculate current count from parent's options + nested group counts
            val currentCount = if (nestedGroups.isNotEmpty()) {
                // Counts every roster selection whose entryId ends with a parent option's ID, with
                // a missing number counting as 1. Example: parent options picked 2 times plus
                // nested groups at 1 and 2 give 2 + 3 = 5.
                val parentCount = filteredOptions.sumOf { option ->
                    selection.selections?.filter { it.entryId.endsWith(option.id) }
                        ?.sumOf { it.number?.toIntOrNull() ?: 1 } ?: 0
                }
                val nestedCount = nestedGroups.sumOf { it.currentCount ?: 0 }
                ForcesLog.d("  [detectSelectionGroups] Aggregated count: parent=$parentCount + nested=$nestedCount = ${parentCount + nestedCount}")
                parentCount + nestedCount
            } else null

            // Extract min/max constraints with scope="parent" from the source group
            val minCount = sourceGroup?.constraints?.find { it.type == "min" && it.scope == "parent" }?.value?.toIntOrNull()
            val maxCount = sourceGroup?.constraints?.find { it.type == "max" && it.scope == "parent" }?.value?.toIntOrNull()

            ForcesLog.d("  [detectSelectionGroups] Group constraints: min=$minCount, max=$maxCount, showCount=${currentCount != null && nestedGroups.isNotEmpty()}")

            // A group with nested groups is always collapsible
            val finalIsCollapsible = if (nestedGroups.isNotEmpty()) true else isCollapsible

            // ---- Filter invisible groups ----
            // Evaluate if this group is visible before creating it
            val isGroupVisible = sourceGroup?.let { evaluateOptionVisibilityUseCase.execute(null, null, it, roster, selection, containingForce) } ?: true
            if (!isGroupVisible) {
                ForcesLog.d("  [detectSelectionGroups] ✗ SKIPPING GROUP: '$groupName' (not visible for this selection)")
                return@forEach
            }

            // ---- Flatten ----
            // If the source group has flatten="true", promote all children to the parent
            // level instead of creating a group wrapper
            val shouldFlatten = sourceGroup?.flatten == "true"
            // A flattened group adds its options to the ungrouped list and returns before the
            // duplicate check. The nested groups built above are not kept.
            if (shouldFlatten) {
                ForcesLog.d("  [detectSelectionGroups] ✗ FLATTEN GROUP: '$groupName' (flatten=true, promoting ${filteredOptions.size} children to parent level)")
                ungroupedOptions.addAll(filteredOptions)
                return@forEach
            }

            // Double-check we haven't already added this group
            if (groupId in addedGroupIds) {
                ForcesLog.d("  [detectSelectionGroups] ✗ SKIPPING GROUP: '$groupName' (already added)")
                return@forEach
            }

            ForcesLog.d("  [detectSelectionGroups] ✓ CREATING SelectionGroup: '$groupName' with ${filteredOptions.size} options")
            val newGroup = SelectionGroup(
                id = groupId,
                name = groupName,
                isCollapsible = finalIsCollapsible,
                options = filteredOptions,
                isToggleGroup = isToggleGroup,
                isContainerGroup = groupId.startsWith("__container_"),
                constraints = groupConstraints,
                nestedGroups = nestedGroups,
                currentCount = currentCount,
                minCount = minCount,
                maxCount = maxCount,
                showAggregatedCount = currentCount != null && nestedGroups.isNotEmpty()
            )
            ForcesLog.d("  [detectSelectionGroups] ➤ ADDING REGULAR GROUP: '${newGroup.name}' (id=${newGroup.id}, options=${newGroup.options.size}, nestedGroups=${newGroup.nestedGroups.size})")
            groups.add(newGroup)
            addedGroupIds.add(groupId)
        }

        // Process group links of the definition that weren't already added
        definitionEntryLink?.entryLinks?.filter { it.type == "selectionEntryGroup" }?.forEach { entryLink ->
            val sharedGroup = resources.sharedSelectionEntryGroups[entryLink.targetId] ?: return@forEach
            if (sharedGroup.id in addedGroupIds) {
                ForcesLog.d("  [detectSelectionGroups] Skipping faction-added group '${sharedGroup.name}' (already added as regular group)")
                return@forEach
            }
            ForcesLog.d("  [detectSelectionGroups] Building group for faction-added nested entryLink: ${sharedGroup.name}")

            // Find options for this group
            val groupOptions = availableOptions.filter { opt ->
                opt.selectionEntryGroup?.id == sharedGroup.id
            }

            // Build nested groups from this group's own selectionEntryGroups and entryLinks
            val nestedGroupsForThisGroup = buildDeepNestedGroups(roster, selection, containingForce, availableOptions, sharedGroup, 0)

            // Add the group if it has options OR nested groups
            if (groupOptions.isNotEmpty() || nestedGroupsForThisGroup.isNotEmpty()) {
                ForcesLog.d("  [detectSelectionGroups] ✓ CREATING faction-added SelectionGroup: '${sharedGroup.name}' with ${groupOptions.size} options, ${nestedGroupsForThisGroup.size} nested groups")
                groups.add(SelectionGroup(
                    id = sharedGroup.id,
                    name = sharedGroup.name,
                    isCollapsible = true,
                    options = groupOptions,
                    constraints = sharedGroup.constraints,
                    nestedGroups = nestedGroupsForThisGroup,
                    showAggregatedCount = sharedGroup.constraints?.any { it.type == "max" } ?: false
                ))
                addedGroupIds.add(sharedGroup.id)
            }
        }

        // For selected options (selectionEntry type) that have child entryLinks to groups,
        // add those groups as top-level groups: options that unlock groups when selected.
        selectionEntry?.entryLinks?.filter { it.type == "selectionEntry" }?.forEach { optionEntryLink ->
            if (!availableOptions.any { it.id == optionEntryLink.targetId && it.isSelected }) return@forEach

            val childLinks = optionEntryLink.entryLinks
            if (childLinks.isNullOrEmpty()) return@forEach

            childLinks.filter { it.type == "selectionEntryGroup" }.forEach { childLink ->
                val containerGroup = resources.sharedSelectionEntryGroups[childLink.targetId]
                if (containerGroup == null) {
                    return@forEach
                }

                if (containerGroup.id in addedGroupIds) return@forEach

                val groupOptions = availableOptions.filter { it.selectionEntryGroup?.id == containerGroup.id }

                val subGroups = containerGroup.entryLinks?.mapNotNull { eLink ->
                    if (eLink.type == "selectionEntryGroup") {
                        val subGroupVO = resources.sharedSelectionEntryGroups[eLink.targetId]
                        if (subGroupVO != null && subGroupVO.id !in addedGroupIds) {
                            val subGroupOptions = availableOptions.filter { it.selectionEntryGroup?.id == subGroupVO.id }
                            if (subGroupOptions.isNotEmpty()) {
                                // The link's own constraint wins over the group's. Both parse with
                                // toIntOrNull, so a non-integer value falls through to the next
                                // source or to null.
                                val maxCount = eLink.constraints?.find { it.type == "max" }?.value?.toIntOrNull()
                                    ?: subGroupVO.constraints?.find { it.type == "max" }?.value?.toIntOrNull()
                                val minCount = eLink.constraints?.find { it.type == "min" }?.value?.toIntOrNull()
                                    ?: subGroupVO.constraints?.find { it.type == "min" }?.value?.toIntOrNull()
                                // This counts selected options, not their selection numbers.
                                val currentCount = subGroupOptions.count { it.isSelected }
                                SelectionGroup(
                                    id = subGroupVO.id,
                                    name = subGroupVO.name,
                                    isCollapsible = true,
                                    options = subGroupOptions,
                                    nestedGroups = emptyList(),
                                    currentCount = currentCount,
                                    minCount = minCount,
                                    maxCount = maxCount,
                                    showAggregatedCount = maxCount != null,
                                    constraints = subGroupVO.constraints
                                )
                            } else null
                        } else null
                    } else null
                } ?: emptyList()

                if (groupOptions.isNotEmpty() || subGroups.isNotEmpty()) {
                    val maxCount = childLink.constraints?.find { it.type == "max" }?.value?.toIntOrNull()
                        ?: containerGroup.constraints?.find { it.type == "max" }?.value?.toIntOrNull()
                    val minCount = childLink.constraints?.find { it.type == "min" }?.value?.toIntOrNull()
                        ?: containerGroup.constraints?.find { it.type == "min" }?.value?.toIntOrNull()
                    // The container's count includes selected options of its sub-groups, each
                    // counted once.
                    val currentCount = (groupOptions + subGroups.flatMap { it.options }).count { it.isSelected }

                    ForcesLog.d("  [detectSelectionGroups] ✓ CREATING selected-option container group: '${containerGroup.name}' (options=${groupOptions.size}, subGroups=${subGroups.size}, max=$maxCount, current=$currentCount)")
                    groups.add(SelectionGroup(
                        id = containerGroup.id,
                        name = containerGroup.name,
                        isCollapsible = true,
                        options = groupOptions,
                        constraints = containerGroup.constraints,
                        nestedGroups = subGroups,
                        currentCount = currentCount,
                        minCount = minCount,
                        maxCount = maxCount,
                        showAggregatedCount = maxCount != null,
                        groupManuallyFlattenedId = optionEntryLink.targetId
                    ))
                    addedGroupIds.add(containerGroup.id)
                    // Sub-group IDs are marked added so that a later container linking the same
                    // sub-group does not show it twice.
                    subGroups.forEach { addedGroupIds.add(it.id) }
                }
            }
        }

        ForcesLog.d("  [detectSelectionGroups] ✓ Total groups created: ${groups.size}")
        groups.forEach { group ->
            ForcesLog.d("    → Group: '${group.name}' (${group.options.size} options, ${group.nestedGroups.size} nested groups, showCount=${group.showAggregatedCount})")
        }
        ForcesLog.d("  [detectSelectionGroups] ✓ Ungrouped options: ${ungroupedOptions.size}")
        ungroupedOptions.forEach { option ->
            ForcesLog.d("    → ${option.name} (type=${option.selectionEntry?.type})")
        }
        ForcesLog.d("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
        ForcesLog.d("║ [detectSelectionGroups] FINAL SUMMARY - RETURNING DATA")
        ForcesLog.d("\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
        ForcesLog.d("║ Total groups: ${groups.size}")
        ForcesLog.d("║ Total ungrouped options: ${ungroupedOptions.size}")
        ForcesLog.d("\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
        ForcesLog.d("║ GROUPS BREAKDOWN:")
        groups.forEachIndexed { index, group ->
            ForcesLog.d("║ [$index] '${group.name}' (id=${group.id})")
            ForcesLog.d("║      → options: ${group.options.size}, nested: ${group.nestedGroups.size}")
            ForcesLog.d("║      → isCollapsible=${group.isCollapsible}, isToggleGroup=${group.isToggleGroup}")
            group.options.forEachIndexed { optIndex, opt ->
                ForcesLog.d("║        [$optIndex] ${opt.name} (id=${opt.id})")
            }
            group.nestedGroups.forEachIndexed { nestedIndex, nested ->
                ForcesLog.d("║        [NESTED $nestedIndex] ${nested.name} (${nested.options.size} options)")
            }
        }
        ForcesLog.d("\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
        ForcesLog.d("║ UNGROUPED OPTIONS:")
        ungroupedOptions.forEachIndexed { index, option ->
            ForcesLog.d("║ [$index] ${option.name} (id=${option.id})")
        }
        ForcesLog.d("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")

        // Each top-level group goes through withNestedContainers together with the IDs of every
        // top-level group. Ungrouped options are returned as collected.
        return Pair(
            groups.map { it.withNestedContainers(selection, selectedEntryIds, roster, containingForce, groups.map { g -> g.id }.toSet()) },
            ungroupedOptions
        )
    }
}
