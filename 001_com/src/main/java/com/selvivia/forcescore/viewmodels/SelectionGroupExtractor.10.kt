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
 * Turns a model's selection entry and its current roster selection into the option groups shown in
 * its card. Visibility is decided by EvaluateOptionVisibilityUseCase, and shared entries and
 * groups are resolved through resources.
 */
class SelectionGroupExtractor(
    private val resources: RosterEditingResources,
    private val classifier: SelectionEntryClassifier,
    private val evaluateOptionVisibilityUseCase: EvaluateOptionVisibilityUseCase
) {

    /**
     * Builds the groups shown inside a model card: one group per visible selection entry group
     * reached from the model entry (through entry links or directly), and, placed first, a single
     * synthetic "equipment" group holding the options from the model's entry links to shared
     * entries and its non-fixed selectionEntries.
     */
    fun extractNestedGroupsFromModel(
        modelSelection: SelectionVO,
        modelEntry: SelectionEntryVO,
        selection: SelectionVO,
        roster: RosterVO?,
        containingForce: ForceVO? = null
    ): List<SelectionGroup> {
        val result = mutableListOf<SelectionGroup>()
        // Entry IDs can be "::"-joined paths, so only the segment after the last "::" is kept for
        // comparison with link targetIds and entry ids.
        val selectedEntryIds = modelSelection.selections?.map { it.entryId.substringAfterLast("::") }?.toSet() ?: emptySet()
        val optionsList = mutableListOf<SelectionOption>()

        // From entryLinks (references to shared entries)
        modelEntry.entryLinks?.forEach { entryLink ->
            if (entryLink.type == "selectionEntry") {
                val sharedEntry = resources.sharedSelectionEntries[entryLink.targetId]
                if (sharedEntry != null) {
                    val isVisible = evaluateOptionVisibilityUseCase.execute(
                        optionEntry = sharedEntry,
                        optionEntryLink = entryLink,
                        optionEntryGroup = null,
                        roster = roster,
                        currentSelection = selection,
                        containingForce = containingForce
                    )
                    ForcesLog.d("  EntryLink: ${entryLink.name} - visible=$isVisible")
                    if (isVisible) {
                        // Find min/max constraints
                        val minC = entryLink.constraints?.find { it.type == "min" && it.scope == "parent" }
                            ?: sharedEntry.constraints?.find { it.type == "min" && it.scope == "parent" }
                        val maxC = entryLink.constraints?.find { it.type == "max" && it.scope == "parent" }
                            ?: sharedEntry.constraints?.find { it.type == "max" && it.scope == "parent" }
                        // Parsing through Double accepts values like "2.0" and truncates them, so
                        // "2.0" becomes 2. A missing or unparsable value becomes 0, which means
                        // unconstrained in the fixed check.
                        val min = minC?.value?.toDoubleOrNull()?.toInt() ?: 0
                        val max = maxC?.value?.toDoubleOrNull()?.toInt() ?: 0

                        val existingSelection = modelSelection.selections?.find {
                            // Matches on a trailing entryId or on the display name, so a selection
                            // whose id differs but whose name matches is still treated as present.
                            it.entryId.endsWith(entryLink.targetId) || it.name == entryLink.name
                        }
                        val isSelected = existingSelection != null

                        // BattleScribe fixed-equipment pattern: either min==max>0 (explicit) or implied by selection state.
                        val isFixedFromLink = (min > 0 && min == max) || (isSelected && (sharedEntry.type == "upgrade" || sharedEntry.profiles?.any { it.typeName.contains("Weapon") } == true))
                        if (isFixedFromLink) {
                            // Zero limits fall back to 1. For example, min=2, max=2 gives baseline
                            // 2 and max 2. A selected upgrade with no constraints gets baseline 1
                            // and max 1. The selection's own number, when it parses, overrides the
                            // baseline.
                            val baselineAmount = if (min > 0) min else 1
                            val finalMax = if (max > 0) max else 1
                            val currentAmount = existingSelection?.number?.toIntOrNull() ?: baselineAmount
                            
                            optionsList.add(SelectionOption(
                                entryId = entryLink.targetId,
                                name = entryLink.name,
                                displayName = entryLink.name,
                                optionType = SelectionOptionType.ENTRY_LINK,
                                entryLink = entryLink,
                                targetEntry = sharedEntry,
                                isSelected = true,
                                isFixedEquipment = true,
                                costs = entryLink.costs ?: sharedEntry.costs,
                                profiles = sharedEntry.profiles,
                                rules = resolvedRulesFor(sharedEntry, resources),
                                sourceGroupId = modelSelection.id,
                                constrainedMax = finalMax,
                                baseAmount = currentAmount
                            ))
                        } else {
                            // Selection here uses an exact match on the id segment after the last
                            // "::", not the suffix-or-name match used for fixed entries.
                            optionsList.add(SelectionOption(
                                entryId = entryLink.targetId,
                                name = entryLink.name,
                                displayName = entryLink.name,
                                optionType = SelectionOptionType.ENTRY_LINK,
                                entryLink = entryLink,
                                targetEntry = sharedEntry,
                                isSelected = selectedEntryIds.contains(entryLink.targetId),
                                isFixedEquipment = false,
                                costs = entryLink.costs ?: sharedEntry.costs,
                                sourceGroupId = modelSelection.id
                            ))
                        }
                    }
                }
            } else if (entryLink.type == "selectionEntryGroup") {
                // Handle referenced shared selection entry groups
                val sharedGroup = resources.sharedSelectionEntryGroups[entryLink.targetId]
                if (sharedGroup != null) {
                    // Group visibility is evaluated against modelSelection, while entry visibility
                    // above and below is evaluated against selection.
                    val isGroupVisible = evaluateOptionVisibilityUseCase.execute(
                        optionEntry = null,
                        optionEntryLink = entryLink,
                        optionEntryGroup = sharedGroup,
                        roster = roster,
                        currentSelection = modelSelection,
                        containingForce = containingForce
                    )
                    if (isGroupVisible) {
                        val activeOptions = extractOptionsFromGroup(
                            group = sharedGroup,
                            selectedEntryIds = selectedEntryIds,
                            sourceGroupId = modelSelection.id,
                            modelSelection = modelSelection,
                            currentSelection = selection,
                            roster = roster,
                            containingForce = containingForce
                        )
                        val nestedActiveGroups = buildModelNestedGroups(
                            group = sharedGroup,
                            modelSelection = modelSelection,
                            selectedEntryIds = selectedEntryIds,
                            currentSelection = selection,
                            roster = roster,
                            containingForce = containingForce
                        )
                        
                        // A group with no visible options and no non-empty nested groups is left
                        // out entirely.
                        if (activeOptions.isNotEmpty() || nestedActiveGroups.isNotEmpty()) {
                            // Per-model currentCount: total / modelNumber (1 when the number is missing or not positive)
                            val perModelModelCount = modelSelection.number?.toIntOrNull()?.takeIf { it > 0 } ?: 1
                            val rawGroupCurrentCount = modelSelection.selections?.sumOf { childSel ->
                                if (classifier.selectionBelongsToGroup(childSel, sharedGroup)) {
                                    // A selection with a missing or unparsable number counts as
                                    // one.
                                    childSel.number?.toIntOrNull() ?: 1
                                } else 0
                            } ?: 0
                            // Selections are summed across all models, then divided by the model
                            // count with integer division. For example, 6 picks over 3 models
                            // gives 2, and 5 over 2 gives 2.
                            val groupCurrentCount = rawGroupCurrentCount / perModelModelCount
                            result.add(SelectionGroup(
                                groupId = "__model_${modelSelection.id}_group_${sharedGroup.id}",
                                groupName = sharedGroup.name,
                                isSelected = true,
                                hasInlinedOptions = false,
                                options = activeOptions,
                                hasMaxConstraint = sharedGroup.constraints?.any { it.type == "max" } == true,
                                currentCount = groupCurrentCount,
                                constraints = sharedGroup.constraints,
                                groups = nestedActiveGroups,
                                groupMin = sharedGroup.constraints?.find { it.type == "min" }?.value?.toIntOrNull(),
                                groupMax = sharedGroup.constraints?.find { it.type == "max" }?.value?.toIntOrNull(),
                                isFlatten = sharedGroup.flatten == "true"
                            ))
                        }
                    }
                }
            }
        }

        // From direct selectionEntries; fixed ones (min==max>0) are not offered as options
        modelEntry.selectionEntries?.forEach { childEntry ->
            val minC = childEntry.constraints?.find { it.type == "min" && it.scope == "parent" }
            val maxC = childEntry.constraints?.find { it.type == "max" && it.scope == "parent" }
            // Unlike entry links, these parse with toIntOrNull, so a value such as "2.0" falls
            // back to the default. max defaults to 1 here rather than 0.
            val min = minC?.value?.toIntOrNull() ?: 0
            val max = maxC?.value?.toIntOrNull() ?: 1
            val isFixed = min > 0 && min == max

            val isVisible = evaluateOptionVisibilityUseCase.execute(
                optionEntry = childEntry,
                optionEntryLink = null,
                optionEntryGroup = null,
                roster = roster,
                currentSelection = selection,
                containingForce = containingForce
            )
            ForcesLog.d("  Model selectionEntry: ${childEntry.name} - min=$min, max=$max, isFixed=$isFixed, visible=$isVisible")

            // Fixed direct entries are not added at all, unlike fixed entry links, which are added
            // as fixed equipment.
            if (isVisible && !isFixed) {
                val isSelected = modelSelection.selections?.any { selChild ->
                    selChild.entryId.endsWith(childEntry.id) || selChild.name == childEntry.name
                } == true
                optionsList.add(SelectionOption(
                    entryId = childEntry.id,
                    name = childEntry.name,
                    displayName = childEntry.name,
                    optionType = SelectionOptionType.DIRECT_ENTRY,
                    targetEntry = childEntry,
                    isSelected = isSelected,
                    isFixedEquipment = false,
                    costs = childEntry.costs,
                    profiles = childEntry.profiles,
                    rules = resolvedRulesFor(childEntry, resources),
                    sourceGroupId = modelSelection.id,
                    constrainedMax = max
                ))
            }
        }

        // From selectionEntryGroups nested directly inside this model entry.
        modelEntry.selectionEntryGroups?.forEach { nestedGroup ->
            // Skip groups hidden for this model
            val isGroupVisible = evaluateOptionVisibilityUseCase.execute(
                optionEntryGroup = nestedGroup,
                roster = roster,
                currentSelection = modelSelection,
                containingForce = containingForce
            )
            
            // Skips only this group and continues with the next one.
            if (!isGroupVisible) return@forEach

            val groupOptions = extractOptionsFromGroup(
                group = nestedGroup,
                selectedEntryIds = selectedEntryIds,
                sourceGroupId = modelSelection.id,
                modelSelection = modelSelection,
                currentSelection = selection,
                roster = roster,
                containingForce = containingForce
            )
            
            // Recurse into nested sub-groups
            val nestedSubGroups = buildModelNestedGroups(
                group = nestedGroup,
                modelSelection = modelSelection,
                selectedEntryIds = selectedEntryIds,
                currentSelection = selection,
                roster = roster,
                containingForce = containingForce
            )
            
            if (groupOptions.isNotEmpty() || nestedSubGroups.isNotEmpty()) {
                // The counting ids come from the group's own entries and its selectionEntry links
                // only. Selections belonging to nested sub-groups are matched only through the
                // entryGroupId check below.
                val groupEntryIds = mutableSetOf<String>()
                nestedGroup.selectionEntries?.forEach { groupEntryIds.add(it.id) }
                nestedGroup.entryLinks?.filter { it.type == "selectionEntry" }?.forEach { groupEntryIds.add(it.targetId) }

                // Count the group's selections by its entry IDs or by the group ID
                val perModelCount = modelSelection.number?.toIntOrNull()?.takeIf { it > 0 } ?: 1
                val rawSelectionCount = modelSelection.selections?.sumOf { sel ->
                    val childEntryId = sel.entryId.substringAfterLast("::")
                    // A selection counts toward the group if its id segment is one of the group's
                    // entries, or if its entryGroupId ends with the group id.
                    if (groupEntryIds.contains(childEntryId) || (sel.entryGroupId?.endsWith(nestedGroup.id) == true)) {
                        sel.number?.toIntOrNull() ?: 1
                    } else 0
                } ?: 0
                // Same per-model integer division as for linked groups. A missing or non-positive
                // model number divides by 1.
                val groupCurrentCount = rawSelectionCount / perModelCount
                val groupMin = nestedGroup.constraints?.find { it.type == "min" }?.value?.toIntOrNull()
                val groupMax = nestedGroup.constraints?.find { it.type == "max" }?.value?.toIntOrNull()

                ForcesLog.d("  [extractNestedGroupsFromModel] Group '${nestedGroup.name}' (id=${nestedGroup.id}): currentCount=$groupCurrentCount, min=$groupMin, max=$groupMax, entryIds=$groupEntryIds")

                result.add(SelectionGroup(
                    groupId = "__model_${modelSelection.id}_group_${nestedGroup.id}",
                    groupName = nestedGroup.name,
                    isSelected = true,
                    hasInlinedOptions = false,
                    options = groupOptions,
                    hasMaxConstraint = groupMax != null,
                    currentCount = groupCurrentCount,
                    constraints = nestedGroup.constraints,
                    groups = nestedSubGroups,
                    groupMin = groupMin,
                    groupMax = groupMax,
                    isFlatten = nestedGroup.flatten == "true"
                ))
            }
        }

        // Package all options into a single synthetic "equipment" group shown in the model card
        if (optionsList.isNotEmpty()) {
            // Inserted at index 0 so the equipment group precedes every entry-group card, and only
            // when at least one option exists. The empty name and the "_equipment" id suffix mark
            // it as synthetic.
            result.add(0, SelectionGroup(
                groupId = "__model_${modelSelection.id}_equipment",
                groupName = "",
                isSelected = false,
                hasInlinedOptions = false,
                options = optionsList,
                groups = emptyList()
            ))
        }
        return result
    }

}
