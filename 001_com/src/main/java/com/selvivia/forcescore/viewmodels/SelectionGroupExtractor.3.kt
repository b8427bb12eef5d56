package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.utils.SelectionEntryClassifier

class SelectionGroupExtractor(
    private val resources: RosterEditingResources,
    private val classifier: SelectionEntryClassifier
) {

    // region ─── Collective model groups ──────────────────────────────────────────────────────

    fun detectCollectiveModelGroups(
        selectionEntry: SelectionEntryVO?,
        selection: SelectionVO
    ): DetectedGroups {
        val groups = mutableListOf<SelectionGroup>()
        val handledEntryIds = mutableSetOf<String>()

        selectionEntry?.selectionEntries?.forEach { childEntry ->
            // Check for collective model groups
            if (classifier.isCollectiveModelWithMinimum(childEntry)) {
                val collectiveSelectionsList = selection.selections?.filter {
                    // Selections match by id suffix or by exact name, so an entry whose name
                    // equals the child's name also collects that child's selections.
                    it.entryId.endsWith(childEntry.id) || it.name == childEntry.name
                } ?: emptyList()

                // Multi-group collectives always end at the return below, even when no selection
                // matched. They never reach the single-selection path further down.
                if (classifier.isCollectiveModelWithMultipleGroups(childEntry)) {
                    // With no matching selections nothing is added and no ids are marked handled,
                    // so the child entry is left for the caller to treat like any other entry.
                    if (collectiveSelectionsList.isNotEmpty()) {
                        ForcesLog.d("  [detectSelectionGroups] ➤ MULTI-GROUP COLLECTIVE: '${childEntry.name}' with ${collectiveSelectionsList.size} groups")

                        val minConstraint = childEntry.constraints?.firstOrNull { it.type == "min" && it.scope == "parent" }
                        val maxConstraint = childEntry.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }
                        // Per-group bounds fall back to 3 and 6 when there is no parent-scoped
                        // constraint or its value is not an integer.
                        val dataMinPerGroup = minConstraint?.value?.toIntOrNull() ?: 3
                        val dataMaxPerGroup = maxConstraint?.value?.toIntOrNull() ?: 6

                        // The overall cap comes from the child's own roster-scoped or unscoped max
                        // first, then from the parent's max on "selections". It stays null when
                        // neither exists or the value is not numeric.
                        val collectiveUnitLevelMaxConstraint = childEntry.constraints?.firstOrNull {
                            it.type == "max" && (it.scope == "roster" || it.scope == null || it.scope.isNullOrBlank())
                        } ?: selectionEntry.constraints?.firstOrNull { it.type == "max" && it.field == "selections" }

                        val overallMaxModels = collectiveUnitLevelMaxConstraint?.value?.toIntOrNull()

                        ForcesLog.d("  [detectSelectionGroups] Collective constraints: perGroup=$dataMinPerGroup-$dataMaxPerGroup, overallMax=$overallMaxModels")

                        // A missing or non-numeric number counts as 0, so counts of "3", "5" and
                        // null total 8.
                        val totalModelCount = collectiveSelectionsList.sumOf { it.number?.toIntOrNull() ?: 0 }

                        val modelGroupsInfoList = mutableListOf<ModelGroupInfo>()
                        for (modelSel in collectiveSelectionsList) {
                            val availableMandatoryUpgrades = mutableListOf<SelectionOption>()
                            val liveSelectionEntries = childEntry.takeIf { it?.selectionEntries != null }?.selectionEntries

                            // An upgrade becomes a mandatory option when this model group already
                            // holds it. When absent, it is still listed if any of its min
                            // constraints is above 0. Otherwise only this upgrade is skipped.
                            liveSelectionEntries?.filter { it.type == "upgrade" }?.forEach { mandatoryUpgradeEntry ->
                                val isInSelection = modelSel.selections?.any {
                                    it.entryId.endsWith(mandatoryUpgradeEntry.id)
                                } ?: false

                                if (!isInSelection) {
                                    val hasMinConstraint = mandatoryUpgradeEntry.constraints?.any { constraint ->
                                        constraint.type == "min" && (constraint.value?.toIntOrNull() ?: 0) > 0
                                    } ?: false

                                    if (!hasMinConstraint) return@forEach
                                }

                                availableMandatoryUpgrades.add(
                                    SelectionOption(
                                        id = "${modelSel.id}::mandatory::${mandatoryUpgradeEntry.id}",
                                        name = mandatoryUpgradeEntry.name,
                                        displayName = mandatoryUpgradeEntry.name,
                                        baseEntry = mandatoryUpgradeEntry,
                                        optionType = SelectionOptionType.MANDATORY,
                                        isSelected = true,
                                        isMandatory = true,
                                        costs = mandatoryUpgradeEntry.costs,
                                        profiles = mandatoryUpgradeEntry.profiles,
                                        rules = mandatoryUpgradeEntry.rules
                                    )
                                )
                            }

                            // Linked upgrades are listed only when present in this model group,
                            // and only when the target resolves in the shared entries. Unresolved
                            // targets are dropped.
                            childEntry.takeIf { it.entryLinks != null }?.entryLinks?.forEach { entryLink: EntryLinkVO ->
                                val linkedEntry = resources.sharedSelectionEntries[entryLink.targetId] ?: return@forEach

                                val isInSelection = modelSel.selections?.any {
                                    it.entryId.endsWith(entryLink.id) || it.entryId.endsWith(entryLink.targetId)
                                } ?: false

                                if (isInSelection) {
                                    availableMandatoryUpgrades.add(
                                        SelectionOption(
                                            id = "${modelSel.id}::mandatory::${entryLink.id}",
                                            name = entryLink.name.ifEmpty { linkedEntry.name },
                                            displayName = entryLink.name.ifEmpty { linkedEntry.name },
                                            entryLink = entryLink,
                                            baseEntry = linkedEntry,
                                            optionType = SelectionOptionType.MANDATORY,
                                            isSelected = true,
                                            isMandatory = true,
                                            costs = linkedEntry.costs,
                                            profiles = linkedEntry.profiles,
                                            rules = linkedEntry.resolvedRulesFor(resources)
                                        )
                                    )
                                }
                            }

                            val weaponGroupsInfoList = mutableListOf<WeaponGroupOption>()
                            val legacyWeaponOptions = mutableListOf<SelectionOption>()

                            childEntry.takeIf { it.selectionEntryGroups != null }?.selectionEntryGroups?.forEach { eachEntryGroup: SelectionEntryGroupVO ->
                                val minConstraint =
                                    eachEntryGroup.constraints?.firstOrNull { it.type == "min" && it.scope == "parent" }
                                val maxConstraint =
                                    eachEntryGroup.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }

                                // Without constraints a group is optional with a single pick
                                // (0..1).
                                val minSelections = minConstraint?.value?.toIntOrNull() ?: 0
                                val maxSelections = maxConstraint?.value?.toIntOrNull() ?: 1

                                // Only the first matching sub-selection is tracked. A later match
                                // in the same group does not mark a second option selected.
                                val currentSelection =
                                    modelSel.selections?.firstOrNull { sel ->
                                        val matchesEntry = eachEntryGroup.selectionEntries?.any { sel.entryId.endsWith(it.id) } ?: false
                                        if (matchesEntry) true else {
                                            val matchesLink = eachEntryGroup.entryLinks?.any { sel.entryId.endsWith(it.id) || sel.entryId.endsWith(it.targetId) }
                                            matchesLink ?: false
                                        }
                                    }

                                // This is the bare entry or link id, not the composite option id
                                // built below.
                                val selectedOptionId = currentSelection?.let { sel ->
                                    eachEntryGroup.selectionEntries?.firstOrNull { sel.entryId.endsWith(it.id) }?.id
                                        ?: eachEntryGroup.entryLinks?.firstOrNull { sel.entryId.endsWith(it.id) || sel.entryId.endsWith(it.targetId) }?.id
                                }

                                val groupOptions = mutableListOf<SelectionOption>()

                                val liveSelectionEntries = eachEntryGroup.selectionEntries
                                liveSelectionEntries?.forEach { groupOption ->
                                    val isSelected =
                                        currentSelection?.entryId?.endsWith(groupOption.id) ?: false
                                    groupOptions.add(
                                        SelectionOption(
                                            id = "${modelSel.id}::${eachEntryGroup.id}::${groupOption.id}",
                                            name = groupOption.name,
                                            displayName = groupOption.name,
                                            baseEntry = groupOption,
                                            group = eachEntryGroup,
                                            optionType = SelectionOptionType.GROUP_OPTION,
                                            isSelected = isSelected,
                                            isMandatory = false,
                                            costs = groupOption.costs,
                                            profiles = groupOption.profiles,
                                            rules = groupOption.resolvedRulesFor(resources)
                                        )
                                    )
                                    if (isSelected) {
                                        // The option just added is the selected one. This collects
                                        // the picks from every group of this model, not only this
                                        // group.
                                        legacyWeaponOptions.add(groupOptions.last())
                                    }
                                }

                                val liveEntryLinks = eachEntryGroup.entryLinks
                                // Unlike mandatory links, a link whose target is missing still
                                // becomes an option, with a null base entry and an empty fallback
                                // name.
                                liveEntryLinks?.forEach { linkOption ->
                                    val linkedEntry = resources.sharedSelectionEntries[linkOption.targetId]

                                    val isSelected = currentSelection?.let { sel ->
                                        sel.entryId.endsWith(linkOption.id) || sel.entryId.endsWith(linkOption.targetId)
                                    } ?: false

                                    groupOptions.add(
                                        SelectionOption(
                                            id = "${modelSel.id}::${eachEntryGroup.id}::${linkOption.id}",
                                            name = linkOption.name.ifEmpty { linkedEntry?.name ?: "" },
                                            displayName = linkOption.name.ifEmpty { linkedEntry?.name ?: "" },
                                            entryLink = linkOption,
                                            baseEntry = linkedEntry,
                                            group = eachEntryGroup,
                                            optionType = SelectionOptionType.GROUP_OPTION,
                                            isSelected = isSelected,
                                            isMandatory = false,
                                            costs = linkOption.costs ?: linkedEntry?.costs,
                                            profiles = linkedEntry?.profiles,
                                            rules = linkedEntry?.rules,
                                            maxAllowed = linkedWeaponMax(linkOption, linkedEntry, selection, null, null),
                                            currentCount = linkedWeaponCount(linkOption, modelSel, eachEntryGroup.id, isSelected)
                                        )
                                    )
                                    if (isSelected) {
                                        legacyWeaponOptions.add(groupOptions.last())
                                    }
                                }

                                // Groups that produced no options are left out entirely.
                                if (groupOptions.isNotEmpty()) {
                                    // This is computed before "(None)" is inserted, so it reflects
                                    // real options only.
                                    val anySelected = groupOptions.any { it.isSelected }
                                    // "(None)" goes first and is selected exactly when no real
                                    // option is.
                                    if (minSelections == 0) {
                                        groupOptions.add(
                                            0, SelectionOption(
                                                id = "${modelSel.id}::${eachEntryGroup.id}::__none__",
                                                name = "(None)",
                                                displayName = "(None)",
                                                optionType = SelectionOptionType.GROUP_OPTION,
                                                isSelected = !anySelected,
                                                isMandatory = false
                                            )
                                        )
                                    }

                                    weaponGroupsInfoList.add(
                                        WeaponGroupOption(
                                            id = eachEntryGroup.id,
                                            name = eachEntryGroup.name,
                                            options = groupOptions,
                                            selectedOptionId = if (anySelected) selectedOptionId else groupOptions.firstOrNull()?.id,
                                            minSelections = minSelections,
                                            maxSelections = maxSelections,
                                            isFlatten = eachEntryGroup.flatten == "true"
                                        )
                                    )
                                }
                            }

                            modelGroupsInfoList.add(
                                ModelGroupInfo(
                                    modelId = modelSel.id,
                                    modelCount = modelSel.number?.toIntOrNull() ?: dataMinPerGroup,
                                    selectedWeapons = legacyWeaponOptions,
                                    hasMultipleWeaponGroups = collectiveSelectionsList.size > 1,
                                    availableMandatoryUpgrades = availableMandatoryUpgrades,
                                    availableWeaponGroups = weaponGroupsInfoList
                                )
                            )
                        }

                        // The container carries no options itself. Each model group's choices live
                        // in modelGroups.
                        val newContainerGroup = SelectionGroup(
                            id = "__model_group_container_${childEntry.id}",
                            name = childEntry.name,
                            options = emptyList(),
                            isMandatory = false,
                            isCollectiveModelGroup = true,
                            modelGroups = modelGroupsInfoList,
                            collectiveBaseId = childEntry.id,
                            perGroupSize = dataMinPerGroup,
                            perGroupMax = dataMaxPerGroup,
                            totalExpectedModels = totalModelCount,
                            overallMinModelCount = dataMinPerGroup,
                            overallMaxModelCount = overallMaxModels
                        )
                        groups.add(newContainerGroup)
                        ForcesLog.d("  [detectSelectionGroups] ➤ ADDING MODEL GROUP CONTAINER: '${newContainerGroup.name}' (groups=${modelGroupsInfoList.size}, totalModels=$totalModelCount)")

                        // Marking the child, its entries, its groups and both id and target id of
                        // each link lets the caller skip everything this container already covers.
                        handledEntryIds.add(childEntry.id)

                        childEntry.takeIf { it.selectionEntries != null }?.selectionEntries?.forEach { entry -> handledEntryIds.add(entry.id) }
                        childEntry.takeIf { it.selectionEntryGroups != null }?.selectionEntryGroups?.forEach { group ->
                            handledEntryIds.add(group.id)
                            group.takeIf { it.selectionEntries != null }?.selectionEntries?.forEach { entry -> handledEntryIds.add(entry.id) }
                            group.takeIf { it.entryLinks != null }?.entryLinks?.forEach { link ->
                                handledEntryIds.add(link.id)
                                handledEntryIds.add(link.targetId)
                            }
                        }
                    }

                    return@forEach
                }

                // In the single-collective path only the first matching selection is used, and any
                // further matches are ignored.
                val collectiveSelection = collectiveSelectionsList.firstOrNull()

                if (collectiveSelection != null) {
                    // Process each selectionEntryGroup as a separate model weapon group
                    childEntry.takeIf { it.selectionEntryGroups != null }?.selectionEntryGroups?.forEach { entryGroup ->
                        val groupOptions = mutableListOf<SelectionOption>()

                        // Find current selection for this group
                        val currentSelection = collectiveSelection.selections?.firstOrNull { sel ->
                            entryGroup.selectionEntries?.any { entry -> sel.entryId.endsWith(entry.id) } ?: false
                        }

                        // Create options from child entries
                        entryGroup.selectionEntries?.forEach { innerEntry ->
                            val groupOption = SelectionOption(
                                id = "${collectiveSelection.entryId}::${innerEntry.id}",
                                name = innerEntry.name,
                                displayName = innerEntry.name,
                                baseEntry = innerEntry,
                                group = entryGroup,
                                optionType = SelectionOptionType.GROUP_OPTION,
                                isSelected = currentSelection?.entryId?.endsWith(innerEntry.id) ?: false,
                                isMandatory = false,
                                costs = innerEntry.costs,
                                profiles = innerEntry.profiles,
                                rules = innerEntry.resolvedRulesFor(resources),
                                maxAllowed = 1
                            )
                            groupOptions.add(groupOption)
                        }

                        // The single-collective path adds groups but never marks ids as handled.
                        if (groupOptions.isNotEmpty()) {
                            val collectiveGroup = SelectionGroup(
                                id = "__collective_${collectiveSelection.id}_weapons",
                                name = "${childEntry.name} - ${entryGroup.name}",
                                isMandatory = false,
                                options = groupOptions,
                                allowMultiple = true,
                                isAllSelectionsGroup = false,
                                subGroups = emptyList()  // Empty for collective weapon groups
                            )
                            groups.add(collectiveGroup)
                            ForcesLog.d("  [detectSelectionGroups] ➤ ADDING COLLECTIVE GROUP: '${collectiveGroup.name}' (id=${collectiveGroup.id}, options=${collectiveGroup.options.size})")
                        }
                    }
                }
                return@forEach
            }

        }
        // Groups come back in child-entry order, along with the ids to exclude from generic
        // handling.
        return DetectedGroups(groups, handledEntryIds)
    }

    // endregion

}
