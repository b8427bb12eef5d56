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
import com.selvivia.forcescore.utils.SelectionTreeSearch

/**
 * Builds SelectionOption rows for one selection entry group. It walks the group's nested groups,
 * its entries, its entry links and the weapon groups of any model entries, and appends the results
 * to a caller-owned list.
 */
class SelectionGroupExtractor(
    private val resources: RosterEditingResources,
    private val evaluateOptionVisibilityUseCase: EvaluateOptionVisibilityUseCase
) {

    /**
     * Appends to options in this order: nested-group options, then entries, then links. Only this
     * call can bucket into nestedGroupsMap, because recursive calls pass null, so deeper groups
     * are flattened into their bucket.
     */
    fun processSelectionEntryGroup(
        group: SelectionEntryGroupVO,
        options: MutableList<SelectionOption>,
        selectedIds: Set<String>,
        parentGroupName: String? = null,
        nestedGroupsMap: MutableMap<String, List<SelectionOption>>? = null,
        // Constraints resolved for this group by whatever references it
        // (e.g. an entryLink). Used when the group's own constraints are empty.
        linkConstraints: List<ConstraintVO>? = null,
        // The parent selection being edited, passed to the visibility evaluator.
        selection: SelectionVO,
        // Roster passed to the visibility evaluator.
        roster: RosterVO?,
        containingForce: ForceVO?
    ) {
        // 1. Parse Constraints
        val selectedInGroup =
            SelectionTreeSearch.findSelectionByEntryGroupId(selection, group.id)

        group.constraints?.forEach { _ ->
        }

        // Limits are parsed as doubles and then truncated, so "2.0" gives 2, "2.7" gives 2, and
        // non-numeric text gives null (no limit).
        var groupMaxSelections =
            group.constraints?.find { it.type == "max" }?.value?.toDoubleOrNull()?.toInt()
        var groupMinSelections =
            group.constraints?.find { it.type == "min" }?.value?.toDoubleOrNull()?.toInt()

        // Fall back to inherited (link-derived) constraints if this group has none of its own.
        if (group.constraints.isNullOrEmpty() && !linkConstraints.isNullOrEmpty()) {
            val inheritedMax = linkConstraints.find { it.type == "max" }?.value?.toDoubleOrNull()?.toInt()
            val inheritedMin = linkConstraints.find { it.type == "min" }?.value?.toDoubleOrNull()?.toInt()
            // An inherited value replaces the group's value only when it parses, so a link with
            // only "min" leaves max unset.
            if (inheritedMax != null) groupMaxSelections = inheritedMax
            if (inheritedMin != null) groupMinSelections = inheritedMin
        }

        // Check if this group is mutually exclusive (max=1) — means it's a single "choice" dropdown
        val isMutuallyExclusive = groupMaxSelections == 1

        // 2. Process Nested Groups
        group.selectionEntryGroups?.forEach { nestedGroup ->
            // Check visibility of the nested group itself before processing it
            val nestedGroupVisible = evaluateOptionVisibilityUseCase.execute(
                entry = null,
                link = null,
                group = nestedGroup, // pass the group being evaluated
                roster = roster,
                parentSelection = selection,
                containingForce = containingForce
            )
            // A hidden nested group drops its whole subtree, including any model weapon options
            // under it.
            if (!nestedGroupVisible) return@forEach

            // Nested groups get linkConstraints = null, so the inherited-limit fallback never
            // applies below this level.
            if (nestedGroupsMap != null) {
                // Each nested group gets its own bucket
                val nestedOptions = mutableListOf<SelectionOption>()
                processSelectionEntryGroup(
                    nestedGroup, nestedOptions, selectedIds,
                    parentGroupName = group.name,
                    nestedGroupsMap = null, linkConstraints = null,
                    selection = selection,
                    roster = roster,
                    containingForce = containingForce
                )
                // Buckets are keyed by group id, so two nested groups with the same id keep only
                // the later one's options.
                nestedGroupsMap[nestedGroup.id] = nestedOptions
            } else {
                // Otherwise flatten the nested options into the flat list
                val nestedOptions = mutableListOf<SelectionOption>()
                processSelectionEntryGroup(
                    nestedGroup, nestedOptions, selectedIds,
                    parentGroupName = group.name,
                    nestedGroupsMap = null, linkConstraints = null,
                    selection = selection,
                    roster = roster,
                    containingForce = containingForce
                )
                options.addAll(nestedOptions)
            }
        }

        // 3. Process Selection Entries
        group.selectionEntries?.forEach { entry ->
            entry.constraints?.forEach { _ ->
            }

            // The entry's own max wins over the group's max.
            val entryConstraints = entry.constraints
            val entryMaxSelections =
                entryConstraints?.find { it.type == "max" }?.value?.toDoubleOrNull()?.toInt()
            // The entry's own max wins. Without one, the group's max applies, and without that the
            // option has no max.
            val maxSelections = entryMaxSelections ?: groupMaxSelections

            // Check Visibility
            if (isOptionVisible(entry, null, roster, selection, containingForce)) {
                val displayName = entry.name

                // isMandatory is true when this entry MUST be taken
                val entryMin =
                    entryConstraints?.find { it.type == "min" }?.value?.toIntOrNull()
                // Min is parsed with toIntOrNull, so "1.0" counts as no min. Mandatory needs min
                // equal to the entry's own max, ignoring the group max. For example, min=1 and
                // max=1 is mandatory, but min=1 with no entry max compares against 0 and is not.
                val isMandatoryEntry = entryMin != null && entryMin > 0 && entryMin == (entryMaxSelections ?: 0)

                options.add(
                    SelectionOption(
                        idempotentNodeId = entry.id,
                        name = entry.name,
                        displayName = displayName,
                        type = if (isMandatoryEntry) {
                            SelectionOptionType.MANDATORY
                        } else {
                            SelectionOptionType.GROUP_OPTION
                        },
                        baseEntry = entry,
                        parentGroup = group,
                        isSelected = selectedInGroup?.entryId?.endsWith(entry.id) ?: false ||
                                isMandatoryEntry,
                        isMandatory = isMandatoryEntry,
                        costs = entry.costs,
                        profiles = entry.profiles,
                        rules = entry.resolvedRulesFor(resources),
                        maxSelections = maxSelections,
                        minSelections = if (isMandatoryEntry) entryMin else null
                    )
                )

                // UPGRADE entries may contain model entries that carry their own
                // weapon groups. Find the persisted upgrade selection, then extract
                // the weapon options of each such model.
                if (entry.type == "upgrade" && !entry.selectionEntries.isNullOrEmpty()) {
                    // Takes the first child selection whose entryId ends with the entry id or
                    // whose name matches, so a different selection with the same name can match.
                    val upgradeSelection = selection.selections?.find { sel ->
                        sel.entryId.endsWith(entry.id) || sel.name == entry.name
                    }
                    // Unlike the model branch, an upgrade with no persisted selection yields no
                    // weapon options; there is no pending id here.
                    if (upgradeSelection != null) {
                        entry.selectionEntries?.forEach { childEntry ->
                            if (childEntry.type != "model") return@forEach
                            if (childEntry.selectionEntryGroups.isNullOrEmpty()) return@forEach

                            val childModel = upgradeSelection.selections?.find { sel ->
                                sel.entryId.endsWith(childEntry.id) || sel.name == childEntry.name
                            }

                            // Keeps only the last "::" segment, so "a::b::c" becomes "c", to
                            // compare against bare entry ids.
                            val childSelectedIds = childModel?.selections
                                ?.map { it.entryId.substringAfterLast("::") }
                                ?.toSet()
                                ?: emptySet()
                            // Pass pending ID if childModel doesn't exist yet
                            val childParentId = childModel?.id ?: "__pending_${childEntry.id}"
                            childEntry.selectionEntryGroups?.forEach { weaponGroup ->
                                val weaponOptions = extractOptionsFromGroup(
                                    rootGroup = weaponGroup,
                                    selectedIds = childSelectedIds,
                                    parentSelectionId = childParentId,
                                    linkConstraints = null,
                                    selection = selection,
                                    roster = roster,
                                    containingForce = containingForce
                                )
                                options.addAll(weaponOptions)
                            }
                        }
                    }
                }

                // Detect model and recursively expand weapon groups if it's a MODEL type
                // This enables cascading selection for model > weapon > options
                if (entry.type == "model" &&
                    !entry.selectionEntryGroups.isNullOrEmpty()
                ) {
                    val modelSelection =
                        selection.selections?.find { sel ->
                            sel.entryId.endsWith(entry.id) ||
                                    sel.name == entry.name
                        }
                    val modelSelectedIds =
                        modelSelection?.selections
                            ?.map { it.entryId.substringAfterLast("::") }
                            ?.toSet()
                            ?: emptySet()

                    // Extract weapon options from nested groups
                    // Pass pending ID if modelSelection doesn't exist yet
                    val modelParentId = modelSelection?.id ?: "__pending_${entry.id}"
                    ForcesLog.d("  [processSelectionEntryGroup] Model '${entry.name}' has ${entry.selectionEntryGroups!!.size} nested weapon groups")
                    // The non-null assertion holds because the condition above rejected null or
                    // empty groups.
                    entry.selectionEntryGroups!!.forEach { weaponGroup ->
                        ForcesLog.d("    [processSelectionEntryGroup] Processing model weapon group: '${weaponGroup.name}' (id=${weaponGroup.id})")
                        val weaponOptions =
                            extractOptionsFromGroup(
                                rootGroup = weaponGroup,
                                selectedIds = modelSelectedIds,
                                parentSelectionId = modelParentId,
                                linkConstraints = null,
                                selection = selection,
                                roster = roster,
                                containingForce = containingForce
                            )
                        ForcesLog.d("    [processSelectionEntryGroup] Extracted ${weaponOptions.size} weapon options")
                        options.addAll(weaponOptions)
                    }
                }
            }
        }

        // 4. Process Entry Links
        group.entryLinks?.forEach { link ->
            val linkedEntry = resources.sharedSelectionEntries[link.targetId]
            if (linkedEntry != null) {
                // Use link constraints first, then entry constraints
                val linkMaxFromLink =
                    link.constraints?.find { it.type == "max" }?.value?.toDoubleOrNull()?.toInt()
                val linkMaxFromEntry =
                    linkedEntry.constraints?.find { it.type == "max" }?.value?.toDoubleOrNull()?.toInt()
                // In a max=1 group every link is capped at 1 whatever its own constraints say.
                // Otherwise the order is link max, then entry max, then group max. Plain entries
                // above are not forced to 1.
                val linkMaxSelections =
                    if (isMutuallyExclusive) {
                        1
                    } else {
                        linkMaxFromLink
                            ?: linkMaxFromEntry
                            ?: groupMaxSelections
                    }

                if (isOptionVisible(linkedEntry, link, roster, selection, containingForce)) {
                    val displayName = link.name

                    // Compute mandatory status for the link, but not for
                    // mutually exclusive (max=1) groups, where min/max describe
                    // a single choice rather than a required pick.
                    // A positive link min wins over the entry min.
                    val linkMin =
                        link.constraints?.find { it.type == "min" }?.value?.toIntOrNull() ?: 0
                    val entryMin =
                        linkedEntry.constraints?.find { it.type == "min" }?.value?.toIntOrNull() ?: 0
                    // A link min of 0 or absent falls back to the entry min. For example, link min
                    // 0 with entry min 2 gives 2.
                    val minSelections = if (linkMin > 0) linkMin else entryMin
                    val effectiveMax = linkMaxSelections
                    // Links are never mandatory in a max=1 group, even when min equals max. For
                    // example, min=1 and max=1 there stays optional.
                    val isMandatoryLink =
                        !isMutuallyExclusive &&
                            minSelections > 0 &&
                            effectiveMax != null && minSelections == effectiveMax

                    options.add(
                        SelectionOption(
                            idempotentNodeId = "${link.id}::${link.targetId}",
                            name = link.name,
                            displayName = displayName,
                            type = if (isMandatoryLink) {
                                SelectionOptionType.MANDATORY
                            } else {
                                SelectionOptionType.GROUP_OPTION
                            },
                            baseLink = link,
                            baseEntry = linkedEntry,
                            parentGroup = group,
                            isSelected = selectedInGroup?.entryId?.endsWith(link.targetId) ?: false ||
                                    isMandatoryLink,
                            isMandatory = isMandatoryLink,
                            costs = linkedEntry.costs,
                            profiles = linkedEntry.profiles,
                            rules = linkedEntry.resolvedRulesFor(resources),
                            maxSelections = linkMaxSelections
                        )
                    )

                    // Handle nesting for MODEL entries linked via entryLink
                    if (linkedEntry.type == "model" &&
                        !linkedEntry.selectionEntryGroups.isNullOrEmpty()
                    ) {
                        val modelSelection =
                            selection.selections?.find { sel ->
                                sel.entryId.endsWith(link.targetId) ||
                                        sel.name == linkedEntry.name
                            }
                        val modelSelectedIds =
                            modelSelection?.selections
                                ?.map { it.entryId.substringAfterLast("::") }
                                ?.toSet()
                                ?: emptySet()

                        // Extract weapon options from nested groups
                        // Pass pending ID if modelSelection doesn't exist yet
                        val modelParentId = modelSelection?.id ?: "__pending_${link.targetId}"
                        linkedEntry.selectionEntryGroups!!.forEach { weaponGroup ->
                            val weaponOptions =
                                extractOptionsFromGroup(
                                    rootGroup = weaponGroup,
                                    selectedIds = modelSelectedIds,
                                    parentSelectionId = modelParentId,
                                    linkConstraints = null,
                                    selection = selection,
                                    roster = roster,
                                    containingForce = containingForce
                                )
                            options.addAll(weaponOptions)
                        }
                    }
                }
            } else {
                // Could be a nested group link
                val linkedGroup = resources.sharedSelectionEntryGroups[link.targetId]
                if (linkedGroup != null) {
                    // Check visibility of the nested group before processing it
                    val nestedGroupVisible = evaluateOptionVisibilityUseCase.execute(
                        entry = null,
                        link = link, // pass the link itself
                        group = linkedGroup,
                        roster = roster,
                        parentSelection = selection,
                        containingForce = containingForce
                    )
                    if (nestedGroupVisible) {
                        val mergedGroup = asLinkedGroup(linkedGroup, link)
                        // No nestedGroupsMap, parentGroupName or linkConstraints are passed, so
                        // the linked group's options go flat into this list and its limits come
                        // only from mergedGroup's own constraints.
                        processSelectionEntryGroup(
                            mergedGroup,
                            options,
                            selectedIds,
                            selection = selection,
                            roster = roster,
                            containingForce = containingForce
                        )
                    }
                }
            }
        }
    }

}
