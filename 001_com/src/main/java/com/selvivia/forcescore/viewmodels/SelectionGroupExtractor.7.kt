package com.selvivia.forcescore.viewmodels

import androidx.compose.runtime.internal.StabilityInferred
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.usecases.EvaluateOptionVisibilityUseCase

@StabilityInferred(parameters = 0)
class SelectionGroupExtractor(
    private val resources: RosterEditingResources,
    private val evaluateOptionVisibilityUseCase: EvaluateOptionVisibilityUseCase
) {

    /**
     * Handles only the first entry of type "model" in the group and returns right after it, so
     * later model entries are never looked at. If the group has no model entry, this throws
     * NoSuchElementException, and it throws NullPointerException when the group has no
     * selectionEntries. It also changes the selection passed in: duplicate model selections are
     * merged into one.
     */
    fun detectFixedCountModelSubGroups(
        group: SelectionEntryGroupVO,
        selection: SelectionVO,
        roster: RosterVO?,
        containingForce: ForceVO?,
        existingGroupIds: Set<String>
    ): DetectedGroups {
        val groups = mutableListOf<SelectionGroup>()
        val handledEntryIds = mutableSetOf<String>()
        val addedGroupIds = mutableSetOf<String>()

        for (modelEntry in group.selectionEntries!!) {
            if (modelEntry.type != "model") continue

            val modelSelections = selection.selections?.filter {
                // entryId is compared by suffix so that a longer, path-style id still matches. A
                // selection whose name equals the entry's name also matches.
                it.entryId.endsWith(modelEntry.id!!) || it.name == modelEntry.name
            } ?: emptyList()

            // Nothing has been collected at this point, because the loop always returns after the
            // first model entry it reaches. So a model entry with no matching selections gives
            // empty results; the next model entry is not tried.
            if (modelSelections.isEmpty()) return DetectedGroups(groups, handledEntryIds, addedGroupIds)

            // Several selections can match one model entry. They are folded into the first: its
            // number becomes the sum and the others are removed from selection.selections.
            // Example: numbers "3" and "2" give a single selection with number "5". A missing or
            // unparsable number counts as 1.
            val modelSelection = if (modelSelections.size > 1) {
                val combinedNumber = modelSelections.sumOf { it.number?.toIntOrNull() ?: 1 }
                val merged = modelSelections.first()
                merged.number = combinedNumber.toString()
                val toRemove = modelSelections.drop(1).map { it.id }.toSet()
                // The child list is replaced with a new ArrayList rather than edited in place.
                // Only the ids of the dropped duplicates are filtered out.
                selection.selections = ArrayList((selection.selections ?: ArrayList()).filter { !toRemove.contains(it.id) })
                merged
            } else {
                modelSelections.first()
            }

            ForcesLog.d("  [detectSelectionGroups] ➤ FIXED SUBGROUP WITH MODEL: '${group.name}' (model=${modelEntry.name})")

            val mandatoryForModel = mutableListOf<SelectionOption>()
            val selectableGroupsForModel = mutableListOf<WeaponGroupOption>()
            val weaponOptionsForModel = mutableListOf<SelectionOption>()

            modelEntry.selectionEntryGroups?.forEach { subGroup ->
                val subMin = subGroup.constraints?.firstOrNull { it.type == "min" && it.scope == "parent" }?.value?.toIntOrNull() ?: 0
                val subMax = subGroup.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }?.value?.toIntOrNull() ?: 0
                val hasDirectEntries = !subGroup.selectionEntries.isNullOrEmpty() || !subGroup.entryLinks.isNullOrEmpty()

                // This is the fixed subgroup case. It requires an explicit parent min and max of
                // at least 1 (both default to 0), direct entries or links, and no nested groups.
                // The return@forEach at the end of this branch skips all the generic handling
                // below for this subGroup.
                if (subMin >= 1 && subMax >= 1 && hasDirectEntries && subGroup.selectionEntryGroups.isNullOrEmpty()) {

                    // Drops any selection that isFiledUnderSiblingGroup places under another of
                    // the model entry's groups. This keeps an option shared by two sibling groups
                    // from being counted in both.
                    val modelSels = modelSelection.selections?.filterNot {
                        it.isFiledUnderSiblingGroup(subGroup.id, modelEntry.selectionEntryGroups?.map { g -> g.id }?.toSet() ?: emptySet())
                    } ?: emptyList()

                    // The preselected id is the id of the first direct entry matched by any
                    // remaining selection. Only if no direct entry matches does it fall back to
                    // the id of the first matching link.
                    val selectedEntryId = modelSels.firstNotNullOfOrNull { sel ->
                        subGroup.selectionEntries?.firstOrNull { selectionMatchesEntry(sel, it) }
                    }?.id ?: modelSels.firstNotNullOfOrNull { sel ->
                        subGroup.entryLinks?.firstOrNull { link ->
                            val target = resources.sharedSelectionEntries[link.targetId]
                            target != null && selectionMatchesLink(sel, link, target)
                        }
                    }?.id

                    val realOptions = mutableListOf<SelectionOption>()

                    subGroup.selectionEntries?.forEach { entry ->
                        val entrySels = modelSels.filter { selectionMatchesEntry(it, entry) }
                        val isSelected = entrySels.isNotEmpty()

                        // An option that is already selected is kept even when it is hidden, so an
                        // existing pick still appears in the list.
                        if (!isSelected && !isOptionVisible(entry,null, roster, modelSelection, containingForce)) {
                            return@forEach
                        }

                        val max = entry.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }?.value?.toIntOrNull()
                        // Counts are per model: the summed selection numbers are divided by the
                        // model count using integer division. Example: 10 selected across 5 models
                        // gives 2 per model.
                        val modelCount = modelSelection.number?.toIntOrNull() ?: 1
                        val totalSels = entrySels.sumOf { it.number?.toIntOrNull() ?: 1 }
                        val sels = totalSels / modelCount

                        realOptions.add(
                            SelectionOption(
                                id = "${modelSelection.id}::${subGroup.id}::${entry.id}",
                                displayName = entry.name,
                                originalName = entry.name,
                                type = SelectionOptionType.GROUP_OPTION,
                                selectionEntry = entry,
                                parentGroup = subGroup,
                                isSelected = isSelected,
                                isMandatory = false,
                                costs = entry.costs,
                                allProfiles = entry.profiles,
                                allRules = entry.resolvedRulesFor(resources),
                                maxSelections = max,
                                currentSelections = sels
                            )
                        )
                        // Only selected options are added to weaponOptionsForModel, which becomes
                        // availableWeapons on the model info.
                        if (isSelected) weaponOptionsForModel.add(realOptions.last())
                    }

                    subGroup.entryLinks?.forEach { link ->
                        val target = resources.sharedSelectionEntries[link.targetId] ?: return@forEach
                        val linkSels = modelSels.filter { selectionMatchesLink(it, link, target) }
                        val isSelected = linkSels.isNotEmpty()

                        if (!isSelected && !isOptionVisible(target, link, roster, modelSelection, containingForce)) {
                            return@forEach
                        }

                        val maxLink = link.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }?.value?.toIntOrNull()
                        val maxTarget = target.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }?.value?.toIntOrNull()
                        // For options in a fixed group, a parent-scoped max on the link takes
                        // precedence over the target's.
                        val resolvedMax = maxLink ?: maxTarget

                        val modelCount = modelSelection.number?.toIntOrNull() ?: 1
                        val totalSels = linkSels.sumOf { it.number?.toIntOrNull() ?: 1 }
                        val sels = totalSels / modelCount

                        // A non-empty link name overrides the target's name, and the link's costs
                        // override the target's costs. The option id is keyed by link.id here.
                        realOptions.add(
                            SelectionOption(
                                id = "${modelSelection.id}::${subGroup.id}::${link.id}",
                                displayName = if (link.name.isNullOrEmpty()) target.name else link.name,
                                originalName = if (link.name.isNullOrEmpty()) target.name else link.name,
                                type = SelectionOptionType.GROUP_OPTION,
                                entryLink = link,
                                selectionEntry = target,
                                parentGroup = subGroup,
                                isSelected = isSelected,
                                isMandatory = false,
                                costs = link.costs ?: target.costs,
                                allProfiles = target.profiles,
                                allRules = target.rules,
                                maxSelections = resolvedMax,
                                currentSelections = sels
                            )
                        )
                        if (isSelected) weaponOptionsForModel.add(realOptions.last())
                    }

                    // An empty fixed group is not added, but this branch still ends the handling
                    // of this subGroup.
                    if (realOptions.isNotEmpty()) {
                        selectableGroupsForModel.add(
                            WeaponGroupOption(
                                groupId = subGroup.id,
                                groupName = subGroup.name,
                                options = realOptions,
                                selectedOptionId = selectedEntryId,
                                minSelections = subMin,
                                maxSelections = subMax,
                                isFlattened = subGroup.flatten == "true"
                            )
                        )
                    }
                    return@forEach
                }

                // An upgrade entry whose parent min equals its parent max and is above 0 is always
                // included, so it becomes a mandatory option. The max defaults to 1.
                subGroup.selectionEntries?.filter { it.type == "upgrade" }?.forEach { entry ->
                    val min = entry.constraints?.firstOrNull { it.type == "min" && it.scope == "parent" }?.value?.toIntOrNull() ?: 0
                    val max = entry.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }?.value?.toIntOrNull() ?: 1
                    if (min > 0 && min == max) {
                        mandatoryForModel.add(
                            SelectionOption(
                                id = "${modelSelection.id}::mandatory::${entry.id}",
                                displayName = entry.name,
                                originalName = entry.name,
                                type = SelectionOptionType.MANDATORY,
                                selectionEntry = entry,
                                isSelected = true,
                                isMandatory = true,
                                costs = entry.costs,
                                allProfiles = entry.profiles,
                                allRules = entry.resolvedRulesFor(resources))
                        )
                    }
                }

                val leafOptions = mutableListOf<SelectionOption>()

                subGroup.selectionEntries?.forEach { entry ->
                    val min = entry.constraints?.firstOrNull { it.type == "min" && it.scope == "parent" }?.value?.toIntOrNull() ?: 0
                    val max = entry.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }?.value?.toIntOrNull() ?: 1
                    // This uses the same min == max > 0 test as the mandatory pass, so entries
                    // that are already mandatory are not offered again as choices.
                    if (min > 0 && min == max) return@forEach

                    // Visibility here is evaluated against the outer selection, while the counts
                    // below use modelSelection's children.
                    if (isOptionVisible(entry, null, roster, selection, containingForce)) {
                        val modelCount = modelSelection.number?.toIntOrNull() ?: 1
                        val subtreeSels = modelSelection.selections?.filter { it.entryId.endsWith(entry.id!!) || it.name == entry.name } ?: emptyList()
                        val totalSels = subtreeSels.sumOf { it.number?.toIntOrNull() ?: 1 }
                        val sels = totalSels / modelCount

                        leafOptions.add(
                            SelectionOption(
                                id = "${modelSelection.id}::${subGroup.id}::${entry.id}",
                                displayName = entry.name,
                                originalName = entry.name,
                                type = SelectionOptionType.GROUP_OPTION,
                                selectionEntry = entry,
                                parentGroup = subGroup,
                                isSelected = sels > 0,
                                isMandatory = false,
                                costs = entry.costs,
                                allProfiles = entry.profiles,
                                allRules = entry.resolvedRulesFor(resources),
                                maxSelections = max,
                                currentSelections = sels
                            )
                        )
                        if (sels > 0) weaponOptionsForModel.add(leafOptions.last())
                    }
                }

                if (leafOptions.isNotEmpty()) {
                    val selected = leafOptions.firstOrNull { it.isSelected }
                    // The group max is the sum of the option maxima. Each option's max was already
                    // defaulted to 1 above. Example: options with max 2, 1 and 1 give 4.
                    val total = leafOptions.sumOf { it.maxSelections ?: 1 }
                    // selectedOptionId holds the selectionEntry id of the first selected leaf.
                    // minSelections is fixed at 0.
                    selectableGroupsForModel.add(
                        WeaponGroupOption(
                            groupId = subGroup.id,
                            groupName = subGroup.name,
                            options = leafOptions,
                            selectedOptionId = selected?.selectionEntry?.id,
                            minSelections = 0,
                            maxSelections = total,
                            isFlattened = subGroup.flatten == "true",
                        )
                    )
                }

                subGroup.entryLinks?.forEach { entryLink ->
                    if (entryLink.type == "selectionEntry") {
                        val target = resources.sharedSelectionEntries[entryLink.targetId] ?: return@forEach
                        val linkMin = entryLink.constraints?.firstOrNull { it.type == "min" && it.scope == "parent" }?.value?.toIntOrNull() ?: 0
                        val linkMax = entryLink.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }?.value?.toIntOrNull() ?: 1

                        // A selectionEntry link with parent min == max > 0 is mandatory. Its
                        // option id uses targetId rather than the link id.
                        if (linkMin > 0 && linkMin == linkMax) {
                            mandatoryForModel.add(
                                SelectionOption(
                                    id = "${modelSelection.id}::mandatory::${entryLink.targetId}",
                                    displayName = if (entryLink.name.isNullOrEmpty()) target.name else entryLink.name,
                                    originalName = if (entryLink.name.isNullOrEmpty()) target.name else entryLink.name,
                                    type = SelectionOptionType.MANDATORY,
                                    entryLink = entryLink,
                                    selectionEntry = target,
                                    isSelected = true,
                                    isMandatory = true,
                                    costs = target.costs,
                                    allProfiles = target.profiles,
                                    allRules = target.resolvedRulesFor(resources))
                            )
                        }
                    } else if (entryLink.type == "selectionEntryGroup") {
                        // A linked group that the visibility use case rejects is skipped entirely,
                        // along with its entries and inner links.
                        val linkedGroup = resources.sharedSelectionEntryGroups[entryLink.targetId]
                            ?.takeIf { evaluateOptionVisibilityUseCase.execute(null, entryLink, it, roster, modelSelection, containingForce) }
                            ?: return@forEach

                        val linkedGroupMax = linkedGroupLimit("max", linkedGroup, entryLink, modelSelection, roster, containingForce)
                        val linkedGroupMin = linkedGroupLimit("min", linkedGroup, entryLink, modelSelection, roster, containingForce)

                        val modelChildren = modelSelection.selections ?: ArrayList()
                        val modelCount = modelSelection.number?.toIntOrNull() ?: 1
                        val linkedOptions = mutableListOf<SelectionOption>()

                        linkedGroup.selectionEntries?.forEach { entry ->
                            if (isOptionVisible(entry, null, roster, selection, containingForce)) {
                                val max = entry.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }?.value?.toIntOrNull()
                                val totalSels = modelChildren.filter { sel -> sel.entryId.endsWith(entry.id!!) || sel.name == entry.name }.sumOf { it.number?.toIntOrNull() ?: 1 }
                                val sels = totalSels / modelCount

                                linkedOptions.add(
                                    SelectionOption(
                                        id = "${modelSelection.id}::${linkedGroup.id}::${entry.id}",
                                        displayName = entry.name,
                                        originalName = entry.name,
                                        type = SelectionOptionType.GROUP_OPTION,
                                        selectionEntry = entry,
                                        parentGroup = linkedGroup,
                                        isSelected = sels > 0,
                                        isMandatory = false,
                                        costs = entry.costs,
                                        allProfiles = entry.profiles,
                                        allRules = entry.resolvedRulesFor(resources),
                                        maxSelections = max,
                                        currentSelections = sels
                                    )
                                )
                            }
                        }

                        linkedGroup.entryLinks?.forEach { innerLink ->
                            if (innerLink.type == "selectionEntryGroup") {
                                val innerGroup = resources.sharedSelectionEntryGroups[innerLink.targetId] ?: return@forEach
                                if (evaluateOptionVisibilityUseCase.execute(null, innerLink, innerGroup, roster, modelSelection, containingForce)) {
                                    innerGroup.selectionEntries?.forEach { entry ->
                                        if (isOptionVisible(entry, null, roster, selection, containingForce)) {
                                            val totalSels = modelChildren.filter { sel -> sel.entryId.endsWith(entry.id!!) || sel.name == entry.name }.sumOf { it.number?.toIntOrNull() ?: 1 }
                                            val sels = totalSels / modelCount

                                            linkedOptions.add(
                                                SelectionOption(
                                                    id = "${modelSelection.id}::${innerGroup.id}::${entry.id}",
                                                    displayName = entry.name,
                                                    originalName = entry.name,
                                                    type = SelectionOptionType.GROUP_OPTION,
                                                    selectionEntry = entry,
                                                    parentGroup = innerGroup,
                                                    isSelected = sels > 0,
                                                    isMandatory = false,
                                                    costs = entry.costs,
                                                    allProfiles = entry.profiles,
                                                    allRules = entry.resolvedRulesFor(resources),
                                                    currentSelections = sels
                                                )
                                            )
                                        }
                                    }
                                }
                            } else {
                                val innerEntry = resources.sharedSelectionEntries[innerLink.targetId]
                                // A link whose target is missing is still listed, with an empty
                                // name and null costs, profiles and rules. Only a resolved target
                                // can hide the option.
                                if (innerEntry != null && !isOptionVisible(innerEntry, innerLink, roster, selection, containingForce)) return@forEach

                                // This max lookup takes the first "max" constraint of any scope,
                                // unlike the parent-scope lookups used for entries.
                                val maxLink = innerLink.constraints?.firstOrNull { it.type == "max" }?.value?.toIntOrNull()
                                val maxTarget = innerEntry?.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }?.value?.toIntOrNull()
                                val resolvedMax = maxLink ?: maxTarget

                                // A selection matches on a targetId suffix or on the shown name:
                                // the link name, otherwise the target name, otherwise "".
                                val totalSels = modelChildren.filter { sel ->
                                    sel.entryId.endsWith(innerLink.targetId!!) || sel.name == (if (innerLink.name.isNullOrEmpty()) (innerEntry?.name ?: "") else innerLink.name)
                                }.sumOf { it.number?.toIntOrNull() ?: 1 }
                                val sels = totalSels / modelCount

                                linkedOptions.add(
                                    SelectionOption(
                                        id = "${modelSelection.id}::${linkedGroup.id}::${innerLink.targetId}",
                                        displayName = if (innerLink.name.isNullOrEmpty()) (innerEntry?.name ?: "") else innerLink.name,
                                        originalName = if (innerLink.name.isNullOrEmpty()) (innerEntry?.name ?: "") else innerLink.name,
                                        type = SelectionOptionType.GROUP_OPTION,
                                        entryLink = innerLink,
                                        selectionEntry = innerEntry,
                                        parentGroup = linkedGroup,
                                        isSelected = sels > 0,
                                        isMandatory = false,
                                        costs = innerEntry?.costs,
                                        allProfiles = innerEntry?.profiles,
                                        allRules = innerEntry?.rules,
                                        maxSelections = resolvedMax,
                                        currentSelections = sels
                                    )
                                )
                            }
                        }

                        // Linked groups never carry a preselected option id. Their limits come
                        // from linkedGroupLimit instead of the group's own constraints.
                        if (linkedOptions.isNotEmpty()) {
                            selectableGroupsForModel.add(
                                WeaponGroupOption(
                                    groupId = linkedGroup.id,
                                    groupName = if (entryLink.name.isNullOrEmpty()) linkedGroup.name else entryLink.name,
                                    options = linkedOptions,
                                    selectedOptionId = null,
                                    minSelections = linkedGroupMin,
                                    maxSelections = linkedGroupMax,
                                    isFlattened = linkedGroup.flatten == "true"
                                )
                            )
                        }
                    }
                }

                subGroup.selectionEntryGroups?.forEach { subSubGroup ->
                    val subSubMax = subSubGroup.constraints
                        ?.firstOrNull { it.type == "max" && it.scope == "parent" }
                        ?.value?.toIntOrNull()
                    // Only a sub-sub group whose parent max is exactly 1 is treated as exclusive.
                    // Only then is a selected id resolved.
                    val isExclusiveSelection = subSubMax == 1

                    val allSiblingGroupIds = subGroup.selectionEntryGroups?.map { it.id }?.toSet() ?: emptySet()
                    val filteredModelSels = modelSelection.selections?.filterNot {
                        it.isFiledUnderSiblingGroup(subSubGroup.id, allSiblingGroupIds)
                    } ?: emptyList()

                    // A link matches when the selection's entryId ends with either the link id or
                    // the link's target id.
                    val selectedSub = filteredModelSels.firstOrNull { sel ->
                        subSubGroup.selectionEntries?.any { it ->
                            sel.entryId.endsWith(it.id!!) || sel.name == it.name
                        } == true || subSubGroup.entryLinks?.any { link ->
                            sel.entryId.endsWith(link.id!!) || sel.entryId.endsWith(link.targetId!!)
                        } == true
                    }

                    // The resulting id may belong to an entry or to a link, depending on which
                    // matched first.
                    val selectedEntryId = if (isExclusiveSelection && selectedSub != null) {
                        subSubGroup.selectionEntries?.firstOrNull { entry -> selectedSub.entryId.endsWith(entry.id!!) || selectedSub.name == entry.name }?.id
                            ?: subSubGroup.entryLinks?.firstOrNull { link -> selectedSub.entryId.endsWith(link.id!!) || selectedSub.entryId.endsWith(link.targetId!!) }?.id
                    } else null

                    val modelCount = modelSelection.number?.toIntOrNull() ?: 1
                    val weaponOpts = mutableListOf<SelectionOption>()

                    subSubGroup.selectionEntries?.forEach { entry ->
                        val max = entry.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }?.value?.toIntOrNull()
                        val totalSels = filteredModelSels.filter { sel -> sel.entryId.endsWith(entry.id!!) || sel.name == entry.name }.sumOf { it.number?.toIntOrNull() ?: 1 }
                        val sels = totalSels / modelCount

                        weaponOpts.add(
                            SelectionOption(
                                id = "${modelSelection.id}::${subSubGroup.id}::${entry.id}",
                                displayName = entry.name,
                                originalName = entry.name,
                                type = SelectionOptionType.GROUP_OPTION,
                                selectionEntry = entry,
                                parentGroup = subSubGroup,
                                isSelected = sels > 0,
                                isMandatory = false,
                                costs = entry.costs,
                                allProfiles = entry.profiles,
                                allRules = entry.resolvedRulesFor(resources),
                                maxSelections = max,
                                currentSelections = sels
                            )
                        )
                        if (sels > 0) weaponOptionsForModel.add(weaponOpts.last())
                    }

                    subSubGroup.entryLinks?.forEach { link ->
                        val maxLink = link.constraints?.firstOrNull { it.type == "max" }?.value?.toIntOrNull()
                        val targetEntry = resources.sharedSelectionEntries[link.targetId]
                        val maxTarget = targetEntry?.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }?.value?.toIntOrNull()
                        val resolvedMax = maxLink ?: maxTarget

                        val totalSels = filteredModelSels.filter { sel ->
                            sel.entryId.endsWith(link.targetId!!) || sel.name == (if (link.name.isNullOrEmpty()) (targetEntry?.name ?: "") else link.name)
                        }.sumOf { it.number?.toIntOrNull() ?: 1 }
                        val sels = totalSels / modelCount

                        // Options here are keyed by link.targetId, unlike the fixed-group path,
                        // which keys by link.id.
                        weaponOpts.add(
                            SelectionOption(
                                id = "${modelSelection.id}::${subSubGroup.id}::${link.targetId}",
                                displayName = if (link.name.isNullOrEmpty()) (targetEntry?.name ?: "") else link.name,
                                originalName = if (link.name.isNullOrEmpty()) (targetEntry?.name ?: "") else link.name,
                                type = SelectionOptionType.GROUP_OPTION,
                                entryLink = link,
                                selectionEntry = targetEntry,
                                parentGroup = subSubGroup,
                                isSelected = sels > 0,
                                isMandatory = false,
                                costs = targetEntry?.costs,
                                allProfiles = targetEntry?.profiles,
                                allRules = targetEntry?.rules,
                                maxSelections = resolvedMax,
                                currentSelections = sels
                            )
                        )
                        if (sels > 0) weaponOptionsForModel.add(weaponOpts.last())
                    }

                    if (weaponOpts.isNotEmpty()) {
                        val subSubGroupMax = subSubGroup.constraints
                            ?.firstOrNull { it.type == "max" && it.scope == "parent" }
                            ?.value?.toIntOrNull()

                        // A missing min is left as null here rather than defaulted to 0.
                        selectableGroupsForModel.add(
                            WeaponGroupOption(
                                groupId = subSubGroup.id,
                                groupName = subSubGroup.name,
                                options = weaponOpts,
                                selectedOptionId = selectedEntryId,
                                minSelections = subSubGroup.constraints?.firstOrNull { it.type == "min" && it.scope == "parent" }?.value?.toIntOrNull(),
                                maxSelections = subSubGroupMax,
                                isFlattened = subSubGroup.flatten == "true",
                            )
                        )
                    }
                }


                // This runs after the leaf group and all sub-sub groups of this subGroup have been
                // added. It rewrites the leaf group in place with a selectedCount equal to its own
                // per-model counts plus the totalSelectedCount of its direct child groups.
                if (leafOptions.isNotEmpty()) {

                    // indexOfFirst finds the leaf group added above, because the fixed-group
                    // branch returns before reaching here.
                    val subGroupIndex = selectableGroupsForModel.indexOfFirst { it.groupId == subGroup.id }
                    if (subGroupIndex >= 0) {

                        val parentSelections = leafOptions.sumOf { it.currentSelections ?: 0 }
                        val allSubGroupIds = subGroup.selectionEntryGroups?.map { it.id }?.toSet() ?: emptySet()
                        val childrenSels = selectableGroupsForModel
                            .filter { allSubGroupIds.contains(it.groupId) }
                            .sumOf { it.totalSelectedCount }

                        val actualCurrentSelections = parentSelections + childrenSels

                        selectableGroupsForModel[subGroupIndex] = selectableGroupsForModel[subGroupIndex].copy(
                            selectedCount = actualCurrentSelections,
                            minLimit = resolved("min"),
                            maxLimit = resolved("max")
                        )
                    }
                }
            }

            // At model level, min and max are taken from constraints of any scope. A link with min
            // == max > 0 is mandatory whatever its type, and this is checked before the type
            // branches.
            modelEntry.entryLinks?.forEach { entryLink ->
                val linkMin = entryLink.constraints?.firstOrNull { it.type == "min" }?.value?.toIntOrNull() ?: 0
                val linkMax = entryLink.constraints?.firstOrNull { it.type == "max" }?.value?.toIntOrNull() ?: 1

                if (linkMin > 0 && linkMin == linkMax) {
                    val target = resources.sharedSelectionEntries[entryLink.targetId]
                    mandatoryForModel.add(
                        SelectionOption(
                            id = "${modelSelection.id}::mandatory::${entryLink.id}",
                            displayName = entryLink.name,
                            originalName = entryLink.name,
                            type = SelectionOptionType.MANDATORY,
                            entryLink = entryLink,
                            selectionEntry = target,
                            isSelected = true,
                            isMandatory = true,
                            costs = entryLink.costs ?: target?.costs,
                            allProfiles = target?.profiles,
                            allRules = target?.rules
                        )
                    )
                } else if (entryLink.type == "selectionEntry") {
                    val target = resources.sharedSelectionEntries[entryLink.targetId] ?: return@forEach
                    if (!isOptionVisible(target, entryLink, roster, selection, containingForce)) return@forEach

                    val currentSelections = modelSelection.selections ?: emptyList()
                    val isSelected = currentSelections.any { it.entryId.endsWith(entryLink.targetId!!) || it.name == entryLink.name }
                    // For model-level links the target's parent-scoped max wins, and linkMax
                    // (default 1) is used only when the target has none. This is the reverse of
                    // the fixed-group link rule.
                    val resolvedMax = target.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }?.value?.toIntOrNull() ?: linkMax

                    // Each selectionEntry link becomes its own single-option group, keyed by the
                    // link id. When the option is selected, the group's selectedOptionId is the
                    // targetId.
                    selectableGroupsForModel.add(
                        WeaponGroupOption(
                            groupId = entryLink.id,
                            groupName = entryLink.name,
                            options = listOf(
                                SelectionOption(
                                    id = "${modelSelection.id}::${entryLink.id}::${entryLink.targetId}",
                                    displayName = entryLink.name,
                                    originalName = entryLink.name,
                                    type = SelectionOptionType.GROUP_OPTION,
                                    entryLink = entryLink,
                                    selectionEntry = target,
                                    isSelected = isSelected,
                                    isMandatory = false,
                                    costs = entryLink.costs ?: target.costs,
                                    allProfiles = target.profiles,
                                    allRules = target.rules
                                )
                            ),
                            selectedOptionId = if (isSelected) entryLink.targetId else null,
                            minSelections = null,
                            maxSelections = resolvedMax
                        )
                    )
                } else if (entryLink.type == "selectionEntryGroup") {
                    val linkedGroup = resources.sharedSelectionEntryGroups[entryLink.targetId] ?: return@forEach
                    if (!evaluateOptionVisibilityUseCase.execute(null, entryLink, linkedGroup, roster, modelSelection, containingForce)) return@forEach

                    val resolvedMaxSel = linkedGroupLimit("max", linkedGroup, entryLink, modelSelection, roster, containingForce)

                    val resolvedMinSel = linkedGroupLimit("min", linkedGroup, entryLink, modelSelection, roster, containingForce)

                    val options = mutableListOf<SelectionOption>()

                    // In this branch options only record whether they are selected; no per-model
                    // counts or max are set.
                    linkedGroup.selectionEntries?.forEach { entry ->
                        if (isOptionVisible(entry, null, roster, modelSelection, containingForce)) {
                            val isSelected = modelSelection.selections?.any { it.entryId.endsWith(entry.id!!) || it.name == entry.name } == true
                            options.add(
                                SelectionOption(
                                    id = "${modelSelection.id}::${linkedGroup.id}::${entry.id}",
                                    displayName = entry.name,
                                    originalName = entry.name,
                                    type = SelectionOptionType.GROUP_OPTION,
                                    selectionEntry = entry,
                                    parentGroup = linkedGroup,
                                    isSelected = isSelected,
                                    isMandatory = false,
                                    costs = entry.costs,
                                    allProfiles = entry.profiles,
                                    allRules = entry.resolvedRulesFor(resources)
                                )
                            )
                        }
                    }

                    linkedGroup.entryLinks?.forEach { innerLink ->
                        if (innerLink.type == "selectionEntryGroup") {
                            val subGroup = resources.sharedSelectionEntryGroups[innerLink.targetId] ?: return@forEach
                            if (evaluateOptionVisibilityUseCase.execute(null, innerLink, subGroup, roster, modelSelection, containingForce)) {
                                subGroup.selectionEntries?.forEach { entry ->
                                    if (isOptionVisible(entry, null, roster, modelSelection, containingForce)) {
                                        val isSelected = modelSelection.selections?.any { it.entryId.endsWith(entry.id!!) || it.name == entry.name } == true
                                        options.add(
                                            SelectionOption(
                                                id = "${modelSelection.id}::${subGroup.id}::${entry.id}",
                                                displayName = entry.name,
                                                originalName = entry.name,
                                                type = SelectionOptionType.GROUP_OPTION,
                                                selectionEntry = entry,
                                                parentGroup = subGroup,
                                                isSelected = isSelected,
                                                isMandatory = false,
                                                costs = entry.costs,
                                                allProfiles = entry.profiles,
                                                allRules = entry.resolvedRulesFor(resources)
                                            )
                                        )
                                    }
                                }
                            }
                        } else {
                            val resolvedEntry = resources.sharedSelectionEntries[innerLink.targetId]
                            if (resolvedEntry != null && !isOptionVisible(resolvedEntry, innerLink, roster, modelSelection, containingForce)) return@forEach

                            val isSelected = modelSelection.selections?.any {
                                it.entryId.endsWith(innerLink.targetId!!) || it.name == (if (innerLink.name.isNullOrEmpty()) (resolvedEntry?.name ?: "") else innerLink.name)
                            } == true

                            options.add(
                                SelectionOption(
                                    id = "${modelSelection.id}::${linkedGroup.id}::${innerLink.targetId}",
                                    displayName = if (innerLink.name.isNullOrEmpty()) (resolvedEntry?.name ?: "") else innerLink.name,
                                    originalName = if (innerLink.name.isNullOrEmpty()) (resolvedEntry?.name ?: "") else innerLink.name,
                                    type = SelectionOptionType.GROUP_OPTION,
                                    entryLink = innerLink,
                                    selectionEntry = resolvedEntry,
                                    parentGroup = linkedGroup,
                                    isSelected = isSelected,
                                    isMandatory = false,
                                    costs = resolvedEntry?.costs,
                                    allProfiles = resolvedEntry?.profiles,
                                    allRules = resolvedEntry?.rules
                                )
                            )
                        }
                    }

                    // Entries of the linked group's nested groups are added to the same options
                    // list, so they all appear under one group.
                    linkedGroup.selectionEntryGroups?.forEach { subGroup ->
                        val isSubGroupVisible = evaluateOptionVisibilityUseCase.execute(null, null, subGroup, roster, modelSelection, containingForce)
                        if (isSubGroupVisible) {
                            subGroup.selectionEntries?.forEach { entry ->
                                if (isOptionVisible(entry, null, roster, modelSelection, containingForce)) {
                                    val isSelected = modelSelection.selections?.any { it.entryId.endsWith(entry.id!!) || it.name == entry.name } == true
                                    options.add(
                                        SelectionOption(
                                            id = "${modelSelection.id}::${subGroup.id}::${entry.id}",
                                            displayName = entry.name,
                                            originalName = entry.name,
                                            type = SelectionOptionType.GROUP_OPTION,
                                            selectionEntry = entry,
                                            parentGroup = subGroup,
                                            isSelected = isSelected,
                                            isMandatory = false,
                                            costs = entry.costs,
                                            allProfiles = entry.profiles,
                                            allRules = entry.resolvedRulesFor(resources))
                                    )
                                }
                            }
                        }
                    }
                    if (options.isNotEmpty()) {
                        // An empty link name falls back to the linked group's name.
                        selectableGroupsForModel.add(
                            WeaponGroupOption(
                                groupId = linkedGroup.id,
                                groupName = entryLink.name.takeIf { it.isNotEmpty() } ?: linkedGroup.name,
                                options = options,
                                selectedOptionId = null,
                                minSelections = resolvedMinSel,
                                maxSelections = resolvedMaxSel
                            )
                        )
                    }
                }
            }

            // Model min and max default to 1 when there is no parent-scoped constraint.
            val modelMinVal = modelEntry.constraints?.firstOrNull { it.type == "min" && it.scope == "parent" }?.value?.toIntOrNull() ?: 1
            val modelMaxVal = modelEntry.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }?.value?.toIntOrNull() ?: 1
            val currentVal = modelSelection.number?.toIntOrNull() ?: 1

            val modelInfo = ModelGroupInfo(
                modelSelectionId = modelSelection.id,
                currentModelCount = currentVal,
                availableWeapons = weaponOptionsForModel,
                isMandatory = false,
                mandatoryWeapons = mandatoryForModel,
                selectableGroups = selectableGroupsForModel,
                modelName = modelEntry.name
            )

            // One container is built per call. Its id is derived from the group id, and its model
            // data lives in allModelGroups, while options stays empty.
            val containerGroup = SelectionGroup(
                id = "__model_group_container_${group.id}",
                name = group.name,
                isExclusive = false,
                options = emptyList(),
                currentModelCount = currentVal,
                minSelections = modelMinVal,
                maxSelections = modelMaxVal,
                containsModelGroup = true,
                allModelGroups = listOf(modelInfo),
                modelEntryId = modelEntry.id,
                minModels = modelMinVal,
                maxModels = modelMaxVal,
                isFlattened = group.flatten == "true"
            )

            ForcesLog.d("  [detectSelectionGroups] ➤ ADDING FIXED SUBGROUP CONTAINER: '${containerGroup.name}'")
            groups.add(containerGroup)

            // Records the ids consumed here and returns them in DetectedGroups. For links, both
            // the link id and its targetId are recorded.
            handledEntryIds.add(group.id)
            handledEntryIds.add(modelEntry.id)

            modelEntry.selectionEntryGroups?.forEach { directSubGroup ->
                handledEntryIds.add(directSubGroup.id)
                // For sub-sub groups, only the group ids and their links' ids are recorded, not
                // their selectionEntries.
                directSubGroup.selectionEntryGroups?.forEach { subSubGroup ->
                    handledEntryIds.add(subSubGroup.id)
                    subSubGroup.entryLinks?.forEach { subSubLink -> handledEntryIds.add(subSubLink.id) }
                }
                directSubGroup.selectionEntries?.forEach { directEntry -> handledEntryIds.add(directEntry.id) }
                directSubGroup.entryLinks?.forEach { directLink ->
                    handledEntryIds.add(directLink.id)
                    handledEntryIds.add(directLink.targetId)
                }
            }

            modelEntry.entryLinks?.forEach { link ->
                handledEntryIds.add(link.id)
                handledEntryIds.add(link.targetId)
            }

            // Nested groups of the outer group become separate top-level groups. Their min and max
            // come from the first constraint of any scope, with min defaulting to 0 and max left
            // null.
            group.selectionEntryGroups?.forEach { nestedGroup ->
                val nestedMax = nestedGroup.constraints?.firstOrNull { it.type == "max" }?.value?.toIntOrNull()
                val nestedMin = nestedGroup.constraints?.firstOrNull { it.type == "min" }?.value?.toIntOrNull() ?: 0

                val nestedOptions = nestedGroup.selectionEntries?.mapNotNull { entry ->
                    if (!isOptionVisible(entry, null, roster, selection, containingForce)) return@mapNotNull null
                    val entryMax = entry.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }?.value?.toIntOrNull()
                    // This counts matching child selections of the outer selection and ignores
                    // their number fields. Option ids here are the raw entry ids, without a model
                    // prefix.
                    val currentCount = selection.selections?.count { it.entryId.endsWith(entry.id!!) || it.name == entry.name } ?: 0

                    SelectionOption(
                        id = entry.id,
                        displayName = entry.name,
                        originalName = entry.name,
                        type = SelectionOptionType.GROUP_OPTION,
                        selectionEntry = entry,
                        parentGroup = nestedGroup,
                        isSelected = currentCount > 0,
                        isMandatory = false,
                        costs = entry.costs,
                        allProfiles = entry.profiles,
                        allRules = entry.rules,
                        currentSelections = currentCount,
                        maxSelections = entryMax
                    )
                } ?: emptyList()

                if (nestedOptions.isNotEmpty()) {
                    // The duplicate check comes after the options are built. A group already known
                    // to the caller, or already added during this call, is skipped.
                    if (existingGroupIds.contains(nestedGroup.id) || addedGroupIds.contains(nestedGroup.id)) return@forEach

                    val variantGroup = SelectionGroup(
                        id = nestedGroup.id,
                        name = nestedGroup.name,
                        isExclusive = false,
                        options = nestedOptions,
                        constraints = nestedGroup.constraints,
                        minSelections = nestedMin,
                        maxSelections = nestedMax
                    )
                    ForcesLog.d("  [detectSelectionGroups] ➤ ADDING NESTED MODEL VARIANT GROUP: '${variantGroup.name}' (options=${nestedOptions.size})")
                    groups.add(variantGroup)
                    addedGroupIds.add(nestedGroup.id)

                    // Both the option id and its entry id are recorded. For these options the two
                    // are the same value.
                    nestedOptions.forEach { opt ->
                        handledEntryIds.add(opt.id)
                        opt.selectionEntry?.id?.let { handledEntryIds.add(it) }
                    }
                }
            }

            return DetectedGroups(groups, handledEntryIds, addedGroupIds)
        }

        // Reached only when the group contains no entry of type "model".
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }

}
