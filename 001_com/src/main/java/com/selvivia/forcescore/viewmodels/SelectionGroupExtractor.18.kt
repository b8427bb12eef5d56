package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.RosterEditingResources

// This file shows part 17 of the SelectionGroupExtractor class. This part holds the recursive helper
// that collects weapon group options and mandatory wargear for a selection entry up to a fixed depth.
// Used here, declared in another part:
//   private fun matchesWeaponSelection(weaponSel: SelectionVO, name: String, vararg ids: String): Boolean
class SelectionGroupExtractor(private val resources: RosterEditingResources) {

    /**
     * Appends to the three lists passed in and never clears them. Depths 0 to 4 are processed, and
     * anything deeper returns at once. Nested levels are reached only through the selected option
     * of a choice group.
     */
    private fun collectWarGear(
        selectableWeaponGroups: MutableList<WeaponGroupOption>,
        legacyWeaponOptions: MutableList<SelectionOption>,
        mandatoryWeapons: MutableList<SelectionOption>,
        entry: SelectionEntryVO,
        entrySelection: SelectionVO,
        depth: Int
    ) {
        // Stop descending past a fixed nesting depth
        if (depth > 4) return
        entry.selectionEntryGroups?.forEach { group ->
            val groupMin = group.constraints?.firstOrNull {
                // A missing or non-numeric constraint gives 0, so a group with no max constraint
                // is never a radio group.
                it.type == "min" && it.scope == "parent"
            }?.value?.toIntOrNull() ?: 0
            val groupMax = group.constraints?.firstOrNull {
                it.type == "max" && it.scope == "parent"
            }?.value?.toIntOrNull() ?: 0

            // Links whose target is missing from sharedSelectionEntries are dropped. The third
            // value is the link id, not the target id, so option ids and selectedOptionId for
            // linked options end in the link id.
            val groupLinkedEntries = group.entryLinks
                ?.mapNotNull { link ->
                    resources.sharedSelectionEntries[link.targetId]?.let { target ->
                        Triple(link, target, link.id)
                    }
                }
                ?: emptyList()
            val groupHasInlineEntries = !group.selectionEntries.isNullOrEmpty()
            val groupHasLinkedEntries = groupLinkedEntries.isNotEmpty()
            val groupHasOptions = groupHasInlineEntries || groupHasLinkedEntries

            // Needs both min and max of at least 1. A radio group also needs max == 1 but ignores
            // min, so min 0 with max 1 still counts. A group holding nested groups is never
            // treated as a choice group.
            val isDirectChoiceGroup =
                groupMin >= 1 &&
                    groupMax >= 1 &&
                    groupHasOptions &&
                    group.selectionEntryGroups.isNullOrEmpty()

            // Radio-select: at most one option (max == 1)
            val isRadioGroup =
                groupMax == 1 &&
                    groupHasOptions &&
                    group.selectionEntryGroups.isNullOrEmpty()

            if (isDirectChoiceGroup || isRadioGroup) {
                // Find which option in this group has a selection at the current node.
                val currentGroupSelection = entrySelection.selections?.firstOrNull { sel ->
                    group.selectionEntries?.any { entry ->
                        matchesWeaponSelection(sel, entry.name, entry.id)
                    } == true ||
                        groupLinkedEntries.any { (link, target, _) ->
                            matchesWeaponSelection(sel, target.name, target.id, link.id)
                        }
                }
                // Inline entries are checked before links, so when a selection matches both, the
                // inline entry id wins.
                val selectedOptionId = currentGroupSelection?.let { sel ->
                    group.selectionEntries
                        ?.firstOrNull { matchesWeaponSelection(sel, it.name, it.id) }
                        ?.id
                        ?: groupLinkedEntries.firstOrNull { (link, target, _) ->
                            matchesWeaponSelection(sel, target.name, target.id, link.id)
                        }?.third
                }

                val options = mutableListOf<SelectionOption>()
                group.selectionEntries?.forEach { opt ->
                    val isSelected =
                        currentGroupSelection?.let { sel ->
                            matchesWeaponSelection(sel, opt.name, opt.id)
                        } ?: false

                    options.add(
                        SelectionOption(
                            id = "${entrySelection.id}::${group.id}::${opt.id}",
                            name = opt.name,
                            displayName = opt.name,
                            type = SelectionOptionType.GROUP_OPTION,
                            entry = opt,
                            parentGroup = group,
                            isSelected = isSelected,
                            isMandatory = false,
                            costs = opt.costs,
                            profiles = opt.profiles,
                            resolvedRules = resolvedRulesFor(opt, resources)
                        )
                    )

                    // Selected options are also tracked in the legacy list.
                    if (isSelected) {
                        // The same SelectionOption instance is placed in both lists.
                        legacyWeaponOptions.add(options.last())
                    }
                }

                groupLinkedEntries.forEach { (link, target, effectiveId) ->
                    val isSelected =
                        currentGroupSelection?.let { sel ->
                            matchesWeaponSelection(sel, target.name, target.id, link.id)
                        } ?: false

                    options.add(
                        SelectionOption(
                            id = "${entrySelection.id}::${group.id}::$effectiveId",
                            name = target.name,
                            displayName = target.name,
                            type = SelectionOptionType.GROUP_OPTION,
                            entry = target,
                            parentGroup = group,
                            isSelected = isSelected,
                            isMandatory = false,
                            costs = target.costs,
                            profiles = target.profiles,
                            resolvedRules = resolvedRulesFor(target, resources)
                        )
                    )

                    if (isSelected) {
                        legacyWeaponOptions.add(options.last())
                    }
                }

                if (options.isNotEmpty()) {
                    selectableWeaponGroups.add(
                        WeaponGroupOption(
                            groupId = group.id,
                            groupName = group.name,
                            options = options,
                            selectedOptionId = selectedOptionId,
                            isFlatSelect = group.flatten == "true"
                        )
                    )
                }

                // Recurse into the selected option only to pick up nested choices
                // and mandatory fixed wargear.
                val selectedEntry = currentGroupSelection?.let { sel ->
                    group.selectionEntries?.firstOrNull { matchesWeaponSelection(sel, it.name, it.id) }
                        ?: groupLinkedEntries.firstOrNull { (link, target, _) ->
                            matchesWeaponSelection(sel, target.name, target.id, link.id)
                        }?.second
                }
                // The child selection becomes the current node, so the next level matches against
                // its own sub-selections. This happens only when the chosen option defines its own
                // groups.
                if (selectedEntry != null && currentGroupSelection != null && !selectedEntry.selectionEntryGroups.isNullOrEmpty()) {
                    collectWarGear(selectableWeaponGroups, legacyWeaponOptions, mandatoryWeapons, selectedEntry, currentGroupSelection, depth + 1)
                }
                // Choice groups end here. Their upgrade entries are never collected as mandatory,
                // and their nested groups are reached only through recursion.
                return@forEach
            }

            // Group is not a choice group: collect mandatory upgrade entries.
            group.selectionEntries?.filter { it.type == "upgrade" }?.forEach { upgradeEntry ->
                val entryMin = upgradeEntry.constraints?.firstOrNull {
                    it.type == "min" && it.scope == "parent"
                }?.value?.toIntOrNull() ?: 0
                // Max defaults to 1 while min defaults to 0. So min 1 with no max counts as
                // mandatory (1 == 1), but min 2 with no max does not (2 != 1).
                val entryMax = upgradeEntry.constraints?.firstOrNull {
                    it.type == "max" && it.scope == "parent"
                }?.value?.toIntOrNull() ?: 1
                
                // Only entries forced to an exact positive count are mandatory. Min 0, or min
                // below max, means the entry is optional and is skipped.
                if (entryMin > 0 && entryMin == entryMax) {
                    mandatoryWeapons.add(SelectionOption(
                        id = "${entrySelection.id}::mandatory::${upgradeEntry.id}",
                        name = upgradeEntry.name,
                        displayName = upgradeEntry.name,
                        type = SelectionOptionType.MANDATORY,
                        entry = upgradeEntry,
                        isSelected = true,
                        isMandatory = true,
                        costs = upgradeEntry.costs,
                        profiles = upgradeEntry.profiles,
                        resolvedRules = resolvedRulesFor(upgradeEntry, resources)
                    ))
                }
            }

            // Nested groups inside a non-choice group become their own selectable weapon groups
            group.selectionEntryGroups?.forEach { nestedGroup ->
                val nestedSelection = entrySelection.selections?.firstOrNull { nestedSel ->
                    nestedGroup.selectionEntries?.any { e ->
                        nestedSel.entryId.endsWith(e.id) || nestedSel.name == e.name
                    } == true || nestedGroup.entryLinks?.any { link ->
                        nestedSel.entryId.endsWith(link.id) || nestedSel.entryId.endsWith(link.targetId)
                    } == true
                }
                // Matching here uses an entryId suffix or an exact name, not
                // matchesWeaponSelection. The first selection that matches any inline entry or
                // link in the nested group is taken. The resulting id is an inline entry id if one
                // matches, otherwise a link id.
                val nestedSelectedId = nestedSelection?.let { sel ->
                    nestedGroup.selectionEntries?.firstOrNull { e ->
                        sel.entryId.endsWith(e.id) || sel.name == e.name
                    }?.id ?: nestedGroup.entryLinks?.firstOrNull { link ->
                        sel.entryId.endsWith(link.id) || sel.entryId.endsWith(link.targetId)
                    }?.id
                }
                
                val nestedOptions = mutableListOf<SelectionOption>()
                // Only inline entries of the nested group become options. Its entry links count
                // only toward finding the current selection above. These nested groups are read
                // one level deep and not recursed into.
                nestedGroup.selectionEntries?.forEach { opt ->
                    val isSel = nestedSelection?.let { sel ->
                        sel.entryId.endsWith(opt.id) || sel.name == opt.name
                    } ?: false
                    
                    nestedOptions.add(SelectionOption(
                        id = "${entrySelection.id}::${nestedGroup.id}::${opt.id}",
                        name = opt.name,
                        displayName = opt.name,
                        type = SelectionOptionType.GROUP_OPTION,
                        entry = opt,
                        parentGroup = nestedGroup,
                        isSelected = isSel,
                        isMandatory = false,
                        costs = opt.costs,
                        profiles = opt.profiles,
                        resolvedRules = resolvedRulesFor(opt, resources)
                    ))
                    if (isSel) {
                        legacyWeaponOptions.add(nestedOptions.last())
                    }
                }
                // A nested group with no inline entries adds no WeaponGroupOption.
                if (nestedOptions.isNotEmpty()) {
                    selectableWeaponGroups.add(
                        WeaponGroupOption(
                            groupId = nestedGroup.id,
                            groupName = nestedGroup.name,
                            options = nestedOptions,
                            selectedOptionId = nestedSelectedId,
                            isFlatSelect = nestedGroup.flatten == "true"
                        )
                    )
                }
            }
        }
    }
}
