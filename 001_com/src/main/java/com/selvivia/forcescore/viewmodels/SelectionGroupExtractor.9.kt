package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.usecases.EvaluateOptionVisibilityUseCase
import com.selvivia.forcescore.utils.SelectionEntryClassifier

/**
 * Builds the display groups for a selection entry group that holds models under one entry. It
 * returns those groups together with every entry id they cover. It changes the passed selection in
 * place when the model's weapons are collective.
 */
internal class SelectionGroupExtractor(
    private val resources: RosterEditingResources,
    private val classifier: SelectionEntryClassifier,
    private val evaluateOptionVisibilityUseCase: EvaluateOptionVisibilityUseCase,
) {

    // Case for groups that group different models under the same selection entry group
    fun detectModelGroupContainers(
        group: SelectionEntryGroupVO,
        selection: SelectionVO,
        roster: RosterVO?,
        containingForce: ForceVO?,
    ): DetectedGroups {
        val groups = mutableListOf<SelectionGroup>()
        val handledEntryIds = mutableSetOf<String>()
        // With no model entry in the group, nothing is built and no id is marked handled.
        val modelEntry = classifier.getModelEntryFromGroup(group)
            ?: return DetectedGroups(emptyList(), emptySet())
        // A child selection counts as this model if its entryId ends with the model entry id or
        // its name equals the model name. Either test alone is enough.
        val modelSelections = selection.selections?.filter { sel -> sel.entryId.endsWith(modelEntry.id) || sel.name == modelEntry.name } ?: emptyList()

        // With no matching selections the method returns two empty collections. The group itself
        // is then not marked handled either.
        if (modelSelections.isNotEmpty()) {
            ForcesLog.d("  [detectSelectionGroups] ➤ SELECTION ENTRY GROUP WITH MODELS: '${group.name}' with ${modelSelections.size} models")

            val minConstraint = modelEntry.constraints?.firstOrNull { it.type == "min" && it.scope == "parent" }
            val maxConstraint = modelEntry.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }
            // Only constraints with "parent" scope are read. A missing or non-numeric value
            // defaults to min 1 and max 2.
            val min = minConstraint ?.value?.toIntOrNull() ?: 1
            val max = maxConstraint ?.value?.toIntOrNull() ?: 2

            ForcesLog.d("  [detectSelectionGroups] Model constraints: min=$min, max=$max")

            // Check if this group uses collective weapons
            // CASE: Consolidated model where weapons are shared among ALL models
            val hasCollectiveWeapons = modelEntry.selectionEntryGroups?.any { seg ->
                seg.selectionEntries?.all { it.collective == "true" } == true
            } ?: false
            // A wargear group whose selectionEntries list is empty but not null passes all{} and
            // so counts as collective. A null list does not.
            ForcesLog.d("  [detectSelectionGroups] hasCollectiveWeapons=$hasCollectiveWeapons")

            // For collective weapons: consolidate duplicate model selections into ONE
            if (hasCollectiveWeapons && modelSelections.size > 1) {
                // The total is the number of matching selections, not the sum of their number
                // fields. Three selections each numbered "2" give a count of 3.
                val totalCount = modelSelections.size
                // Use the first selection as the consolidated one, update its count
                val consolidatedSel = modelSelections.first()
                // This writes into the roster's own selection object, so the new count persists
                // beyond this call.
                consolidatedSel.number = totalCount.toString()
                // Also update nested upgrade selections count
                consolidatedSel.selections?.forEach { nestedSel ->
                    if (nestedSel.type == "upgrade") {
                        // Only direct children of type "upgrade" get the total. Deeper nesting and
                        // other types keep their old number.
                        nestedSel.number = totalCount.toString()
                    }
                }
                // Remove duplicate selections (keep only the first one)
                val duplicateIds = modelSelections.drop(1).map { it.id }.toSet()
                val parentSelections = selection.selections
                if (parentSelections != null && duplicateIds.isNotEmpty()) {
                    // The parent list is replaced by a new ArrayList rather than edited. Every
                    // selection whose id belongs to a dropped duplicate is left out.
                    selection.selections = ArrayList(parentSelections.filter { !duplicateIds.contains(it.id) })
                    ForcesLog.d("  [detectSelectionGroups] Consolidated ${duplicateIds.size} duplicate selections into 1 with count=$totalCount")
                }
            }

            // RE-FETCH model selections after potential consolidation
            val effectiveModelSelections = if (hasCollectiveWeapons) {
                // This must read selection.selections again, because modelSelections still holds
                // the duplicates removed above.
                selection.selections?.filter { sel -> 
                    sel.entryId.endsWith(modelEntry.id) || sel.name == modelEntry.name
                } ?: emptyList()
            } else {
                // Without collective weapons nothing was removed, so the first filter result still
                // holds.
                modelSelections
            }

            // Create model group info for each selected model
            val modelGroupInfos = effectiveModelSelections.map { sel ->
                // Collect mandatory and optional weapons
                val mandatoryWeapons = mutableListOf<SelectionOption>()
                // Holds one entry per choice group or linked option group of this model.
                val selectableWeaponGroups = mutableListOf<WeaponGroupOption>()
                // Collects only the options that are currently selected, across all groups of this
                // model.
                val legacyWeaponOptions = mutableListOf<SelectionOption>()

                // Process mandatory weapons (direct upgrades that are already selected or have a positive min)
                modelEntry.selectionEntries?.filter { it.type == "upgrade" }?.forEach { mandatoryEntry ->
                    val hasMandatoryConstraint = sel.selections?.any {
                        it.entryId.endsWith(mandatoryEntry.id)
                    } == true

                    // Here any "min" constraint above zero makes the entry mandatory, whatever its
                    // scope. An entry already present among the model's selections is mandatory
                    // too.
                    val shouldAddToList = hasMandatoryConstraint || 
                            mandatoryEntry.constraints?.any { it.type == "min" && (it.value.toIntOrNull() ?: 0) > 0 } == true

                    if (shouldAddToList) {
                        mandatoryWeapons.add(
                            SelectionOption(
                                id = "${sel.id}::mandatory::${mandatoryEntry.id}",
                                name = mandatoryEntry.name,
                                baseName = mandatoryEntry.name,
                                type = SelectionOptionType.MANDATORY,
                                entryLink = null,
                                entry = mandatoryEntry,
                                group = null,
                                isSelected = true,
                                isRequired = true,
                                costs = mandatoryEntry.costs,
                                profiles = mandatoryEntry.profiles,
                                rules = mandatoryEntry.rules,
                            )
                        )
                    }
                }

                // Process selectable weapon groups (nested SelectionEntryGroups and their entryLinks)
                modelEntry.selectionEntryGroups?.forEach { wargearContainer ->
                    ForcesLog.d("    [SEG] Processing wargear container: ${wargearContainer.name}")
                    val groupMinConstraint = wargearContainer.constraints?.firstOrNull {
                        it.type == "min" && it.scope == "parent"
                    }
                    val groupMaxConstraint = wargearContainer.constraints?.firstOrNull {
                        it.type == "max" && it.scope == "parent"
                    }
                    val groupMin = groupMinConstraint?.value?.toIntOrNull() ?: 0
                    // Both default to 0 when absent, so a container without parent-scoped min and
                    // max never takes the direct-choice path.
                    val groupMax = groupMaxConstraint?.value?.toIntOrNull() ?: 0

                    // CASE: Direct choice group with containerized value
                    if (groupMin >= 1 && groupMax >= 1 && !wargearContainer.selectionEntries.isNullOrEmpty() && wargearContainer.selectionEntryGroups.isNullOrEmpty()) {

                        // This path needs min and max of at least 1, plain entries, and no nested
                        // groups. Entry links on such a container are never read, because the
                        // block ends with return@forEach.
                        ForcesLog.d("    [SEG] Direct choice group detected: ${wargearContainer.name} (min=$groupMin, max=$groupMax)")

                        // Only the first matching child selection is used, so at most one option
                        // in this group reads as selected.
                        val selectedWeapon = sel.selections?.firstOrNull { weaponSel ->
                            wargearContainer.selectionEntries?.any { entry ->
                                weaponSel.entryId.endsWith(entry.id) || weaponSel.name == entry.name
                            } == true
                        }
                        val selectedOptionId: String? = selectedWeapon?.let { sel ->
                            wargearContainer.selectionEntries?.find { entry ->
                                sel.entryId.endsWith(entry.id) || sel.name == entry.name
                            }?.id
                        }

                        val weaponOptions = mutableListOf<SelectionOption>()

                        wargearContainer.selectionEntries?.forEach { entry ->
                            val isSelected = selectedWeapon?.let { sel ->
                                sel.entryId.endsWith(entry.id) || sel.name == entry.name
                            } == true
                            weaponOptions.add(
                                SelectionOption(
                                    id = "${sel.id}::${wargearContainer.id}::${entry.id}",
                                    name = entry.name,
                                    baseName = entry.name,
                                    type = SelectionOptionType.GROUP_OPTION,
                                    entryLink = null,
                                    entry = entry,
                                    group = wargearContainer,
                                    isSelected = isSelected,
                                    isRequired = false,
                                    costs = entry.costs,
                                    profiles = entry.profiles,
                                    rules = entry.resolvedRulesFor(resources),
                                )
                            )
                            if (isSelected) {
                                // Adds the same object just appended to weaponOptions, so both
                                // lists share it.
                                legacyWeaponOptions.add(weaponOptions.last())
                            }
                        }

                        if (weaponOptions.isNotEmpty()) {
                            selectableWeaponGroups.add(
                                WeaponGroupOption(
                                    groupId = wargearContainer.id,
                                    groupName = wargearContainer.name,
                                    options = weaponOptions,
                                    selectedOptionId = selectedOptionId,
                                    flatten = wargearContainer.flatten == "true",
                                )
                            )
                        }
                        // Skips to the next container, so these entries are not also checked as
                        // mandatory and nested groups are not processed.
                        return@forEach
                    }

                    // Process entries in this container (upgrades that are weapons)
                    wargearContainer.selectionEntries?.filter { it.type == "upgrade" }?.forEach { wargearEntry ->
                        val minReq = wargearEntry.constraints?.firstOrNull {
                            it.type == "min" && it.scope == "parent"
                        }
                        val maxReq = wargearEntry.constraints?.firstOrNull {
                            it.type == "max" && it.scope == "parent"
                        }
                        val entryMin = minReq?.value?.toIntOrNull() ?: 0
                        // Max defaults to 1, so min 1 with no max is mandatory. Min 2 with no max
                        // is not, because 2 ≠ 1.
                        val entryMax = maxReq?.value?.toIntOrNull() ?: 1
                        val isMandatory = entryMin > 0 && entryMin == entryMax
                        ForcesLog.d("      [SEG] Entry: ${wargearEntry.name}, min=$entryMin, max=$entryMax, isMandatory=$isMandatory")

                        if (isMandatory) {
                            mandatoryWeapons.add(
                                SelectionOption(
                                    id = "${sel.id}::mandatory::${wargearEntry.id}",
                                    name = wargearEntry.name,
                                    baseName = wargearEntry.name,
                                    type = SelectionOptionType.MANDATORY,
                                    entryLink = null,
                                    entry = wargearEntry,
                                    group = null,
                                    isSelected = true,
                                    isRequired = true,
                                    costs = wargearEntry.costs,
                                    profiles = wargearEntry.profiles,
                                    rules = wargearEntry.resolvedRulesFor(resources),
                                )
                            )
                        }
                    }

                    //CASE: SEG with EntryLink as option (can repeat a multiple or singular entry inside)
                    wargearContainer.entryLinks?.forEach { link ->
                        if (link.type == "selectionEntry") {
                            // A link whose target is not among the shared entries is skipped
                            // without notice.
                            val linkedEntry = resources.sharedSelectionEntries[link.targetId] ?: return@forEach
                            val minReq = link.constraints?.firstOrNull {
                                it.type == "min" && it.scope == "parent"
                            }
                            val maxReq = link.constraints?.firstOrNull {
                                it.type == "max" && it.scope == "parent"
                            }
                            val entryMin = minReq?.value?.toIntOrNull() ?: 0
                            val entryMax = maxReq?.value?.toIntOrNull() ?: 1
                            val isMandatory = entryMin > 0 && entryMin == entryMax
                            if (isMandatory) {
                                mandatoryWeapons.add(
                                    SelectionOption(
                                        id = "${sel.id}::mandatory::${link.targetId}",
                                        name = link.name.ifEmpty { linkedEntry.name },
                                        baseName = link.name.ifEmpty { linkedEntry.name },
                                        type = SelectionOptionType.MANDATORY,
                                        entryLink = link,
                                        entry = linkedEntry,
                                        group = null,
                                        isSelected = true,
                                        isRequired = true,
                                        costs = linkedEntry.costs,
                                        profiles = linkedEntry.profiles,
                                        rules = linkedEntry.resolvedRulesFor(resources),
                                    )
                                )
                            }
                        } else if (link.type == "selectionEntryGroup") {
                            val linkedGroup = resources.sharedSelectionEntryGroups[link.targetId] ?: return@forEach
                            // A linked group that fails the visibility check adds no options at
                            // all.
                            if (!evaluateOptionVisibilityUseCase.execute(null, link, linkedGroup, roster, sel, containingForce)) return@forEach
                            // Treat as Option Group
                            val weaponOptions = mutableListOf<SelectionOption>()

                            linkedGroup.selectionEntries?.forEach { entry ->
                                val isSelected =
                                        sel.selections?.any { weaponSel ->
                                            weaponSel.entryId.endsWith(entry.id) ||
                                                    weaponSel.name == entry.name
                                        } == true

                                val entryMaxConstraint = entry.constraints?.firstOrNull {
                                    it.type == "max" && it.scope == "parent"
                                }
                                // The max passed to the resolver is evaluated against the parent
                                // selection, not the model selection sel. When the resolver gives
                                // null, the literal constraint value is used.
                                var entryMax: Int? = resolveConstraintMax(entryMaxConstraint, entry, null, selection, containingForce, roster)
                                if (entryMax == null && entryMaxConstraint != null) {
                                    entryMax = entryMaxConstraint.value?.toIntOrNull()
                                }

                                weaponOptions.add(
                                    SelectionOption(
                                        id = "${sel.id}::${linkedGroup.id}::${entry.id}",
                                        name = entry.name,
                                        baseName = entry.name,
                                        type = SelectionOptionType.GROUP_OPTION,
                                        entryLink = null,
                                        entry = entry,
                                        group = linkedGroup,
                                        isSelected = isSelected,
                                        isRequired = false,
                                        costs = entry.costs,
                                        profiles = entry.profiles,
                                        rules = entry.resolvedRulesFor(resources),
                                        maxLimit = entryMax
                                    )
                                )
                            }

                            // The inner entry may be missing from the shared entries. The name
                            // then falls back to an empty string, and costs, profiles and rules
                            // are null.
                            linkedGroup.entryLinks?.forEach { innerLink ->
                                val innerEntry = resources.sharedSelectionEntries[innerLink.targetId]
                                // When both the link name and the inner entry are missing, this
                                // compares against "", so a selection with an empty name counts as
                                // selected.
                                val isSelected =
                                        sel.selections?.any { weaponSel ->
                                            weaponSel.entryId.endsWith(innerLink.targetId) ||
                                                    weaponSel.name == innerLink.name.ifEmpty { innerEntry?.name ?: "" }
                                        } == true
                                val linkMaxConstraint = innerLink.constraints?.firstOrNull { 
                                    it.type == "max" && it.scope == "parent" 
                                }
                                val entryMaxConstraint = innerEntry?.constraints?.firstOrNull { 
                                    it.type == "max" && it.scope == "parent" 
                                }
                                // Use the resolver for both link and entry constraints
                                var entryMax: Int? = resolveConstraintMax(linkMaxConstraint, innerEntry, innerLink, selection, containingForce, roster)
                                
                                // Fallback to literal values if resolver returned null but literal exists
                                if (entryMax == null) {
                                    // Order of precedence: resolved link max, then literal link
                                    // max, then resolved entry max, then literal entry max. The
                                    // first non-null value wins.
                                    entryMax = linkMaxConstraint?.value?.toIntOrNull()
                                    if (entryMax == null) {
                                        entryMax = resolveConstraintMax(entryMaxConstraint, innerEntry, innerLink, selection, containingForce, roster)
                                        if (entryMax == null) {
                                            entryMax = entryMaxConstraint?.value?.toIntOrNull()
                                        }
                                    }
                                }

                                weaponOptions.add(
                                    SelectionOption(
                                        id = "${sel.id}::${linkedGroup.id}::${innerLink.targetId}",
                                        name = innerLink.name.ifEmpty { innerEntry?.name ?: "" },
                                        baseName = innerLink.name.ifEmpty { innerEntry?.name ?: "" },
                                        type = SelectionOptionType.GROUP_OPTION,
                                        entryLink = innerLink,
                                        entry = innerEntry,
                                        group = linkedGroup,
                                        isSelected = isSelected,
                                        isRequired = false,
                                        costs = innerEntry?.costs,
                                        profiles = innerEntry?.profiles,
                                        rules = innerEntry?.rules,
                                        maxLimit = entryMax
                                    )
                                )
                            }

                            if (weaponOptions.isNotEmpty()) {
                                // selectedOptionId stays null for linked groups. Selection state
                                // is carried only by each option's isSelected.
                                selectableWeaponGroups.add(
                                    WeaponGroupOption(
                                        groupId = linkedGroup.id,
                                        groupName = link.name.ifEmpty { linkedGroup.name },
                                        options = weaponOptions,
                                        selectedOptionId = null,
                                        flatten = linkedGroup.flatten == "true",
                                    )
                                )
                            }
                        }
                    }

                    // Now process NESTED selectionEntryGroups within this wargear container
                    wargearContainer.selectionEntryGroups?.forEach { nestedGroup ->
                        ForcesLog.d("      [SEG] Processing nested group: ${nestedGroup.name}")
                        // Find selected weapon in nested group
                        val selectedWeapon = sel.selections?.find { weaponSel ->
                            nestedGroup.selectionEntries?.any { entry ->
                                weaponSel.entryId.endsWith(entry.id) || weaponSel.name == entry.name
                            } == true || nestedGroup.entryLinks?.any { link ->
                                weaponSel.entryId.endsWith(link.id) || weaponSel.entryId.endsWith(link.targetId)
                            } == true
                        }
                        // Entries are matched before links, and for a link the link id is
                        // returned, not its targetId. This keeps selectedOptionId in step with the
                        // option ids built below.
                        val selectedOptionId: String? = selectedWeapon?.let { sel ->
                            nestedGroup.selectionEntries?.find { entry ->
                                sel.entryId.endsWith(entry.id) || sel.name == entry.name
                            }?.id ?: nestedGroup.entryLinks?.find { link ->
                                sel.entryId.endsWith(link.id) || sel.entryId.endsWith(link.targetId)
                            }?.id
                        }

                        // Match rules differ from the entries: a link matches on its id or
                        // targetId suffix, never on name.
                        ForcesLog.d("        [SEG] Selected weapon: ${selectedWeapon?.name}, selectedOptionId=$selectedOptionId")

                        // Create weapon options for this nested group
                        val weaponOptions = mutableListOf<SelectionOption>()

                        nestedGroup.selectionEntries?.forEach { entry ->
                            val isSelected = selectedWeapon?.let { sel ->
                                sel.entryId.endsWith(entry.id) || sel.name == entry.name
                            } == true
                            ForcesLog.d("        [SEG] Option: ${entry.name}, isSelected=$isSelected")
                            weaponOptions.add(
                                SelectionOption(
                                    id = "${sel.id}::${nestedGroup.id}::${entry.id}",
                                    name = entry.name,
                                    baseName = entry.name,
                                    type = SelectionOptionType.GROUP_OPTION,
                                    entryLink = null,
                                    entry = entry,
                                    group = nestedGroup,
                                    isSelected = isSelected,
                                    isRequired = false,
                                    costs = entry.costs,
                                    profiles = entry.profiles,
                                    rules = entry.resolvedRulesFor(resources),
                                )
                            )
                            if (isSelected) {
                                legacyWeaponOptions.add(weaponOptions.last())
                            }
                        }

                        nestedGroup.entryLinks?.forEach { link ->
                            val linkedEntry = resources.sharedSelectionEntries[link.targetId]
                            val isSelected = selectedWeapon?.let { sel ->
                                sel.entryId.endsWith(link.id) || sel.entryId.endsWith(link.targetId)
                            } == true
                            // Max and current count come from the helpers, which are given the
                            // parent selection and the nested group id.
                            val maxLimit = linkedWeaponMax(link, linkedEntry, selection, containingForce, roster)
                            val currentCount = linkedWeaponCount(link, sel, nestedGroup.id, isSelected)
                            // A cost set on the link overrides the linked entry's own cost.
                            val linkCosts = link.costs ?: linkedEntry?.costs

                            weaponOptions.add(
                                SelectionOption(
                                    id = "${sel.id}::${nestedGroup.id}::${link.id}",
                                    name = link.name.ifEmpty { linkedEntry?.name ?: "" },
                                    baseName = link.name.ifEmpty { linkedEntry?.name ?: "" },
                                    type = SelectionOptionType.GROUP_OPTION,
                                    entryLink = link,
                                    entry = linkedEntry,
                                    group = nestedGroup,
                                    isSelected = isSelected,
                                    isRequired = false,
                                    costs = linkCosts,
                                    profiles = linkedEntry?.profiles,
                                    rules = linkedEntry?.rules,
                                    maxLimit = maxLimit,
                                    currentCount = currentCount
                                )
                            )
                            if (isSelected) {
                                legacyWeaponOptions.add(weaponOptions.last())
                            }
                        }

                        if (weaponOptions.isNotEmpty()) {
                            selectableWeaponGroups.add(
                                WeaponGroupOption(
                                    groupId = nestedGroup.id,
                                    groupName = nestedGroup.name,
                                    options = weaponOptions,
                                    selectedOptionId = selectedOptionId,
                                    flatten = nestedGroup.flatten == "true",
                                )
                            )
                        }
                    }
                }

                // Options in selectableWeaponGroups are built per model selection, with ids
                // prefixed by sel.id. This keeps models apart in the lists.
                ForcesLog.d("    [SEG] Final for ${sel.name}: ${mandatoryWeapons.size} mandatory, ${selectableWeaponGroups.size} selectable groups")
                
                // A missing or non-numeric number counts as one model.
                val individualCount = sel.number.toIntOrNull() ?: 1
                val hasWargearOptions = mandatoryWeapons.isNotEmpty() || selectableWeaponGroups.isNotEmpty()
                
                // shouldConsolidate is true when there are more selections than the parsed min,
                // for example 3 selections with min 1. It is never true for collective weapons.
                // shouldExpand needs a count above 1 and at least one mandatory weapon or choice
                // group.
                ModelGroupInfo(
                    modelId = sel.id,
                    // For collective weapons, don't set shouldConsolidate
                    shouldConsolidate = if (hasCollectiveWeapons) false else (effectiveModelSelections.size > min),
                    count = individualCount,
                    weaponOptions = legacyWeaponOptions,
                    mandatoryWeapons = mandatoryWeapons,
                    selectableWeaponGroups = selectableWeaponGroups,
                    shouldExpand = !hasCollectiveWeapons && individualCount > 1 && hasWargearOptions,
                )
            }

            // Both branches use the same id scheme, so a group keeps its container id whether or
            // not its weapons are collective.
            val containerGroup: SelectionGroup
            
            if (hasCollectiveWeapons) {
                // For collective weapons, the count is at the container level, not in modelGroupInfos
                val firstSelection = effectiveModelSelections.firstOrNull()
                // After consolidation, the first selection's number holds the total written above.
                // Only when that number is missing or non-numeric does the parsed min stand in.
                val totalCount = firstSelection ?.number ?.toIntOrNull() ?: min
                
                containerGroup = SelectionGroup(
                    id = "__model_group_container_${group.id}",
                    name = modelEntry.name,
                    isContainer = false,
                    containerOptions = emptyList(),
                    count = totalCount,
                    min = min,
                    max = max,
                    isModelContainer = true,
                    modelGroupInfos = modelGroupInfos,
                    modelEntryId = modelEntry.id,
                    // Pass model constraints for consolidated models
                    modelMinConstraint = min,
                    modelMaxConstraint = max
                )
            } else {
                // Each model info contributes its own number. Two selections numbered 2 and 3 give
                // a container count of 5. Model constraints are fixed at 1 per selection here.
                containerGroup = SelectionGroup(
                    id = "__model_group_container_${group.id}",
                    name = modelEntry.name,
                    isContainer = false,
                    containerOptions = emptyList(),
                    count = modelGroupInfos.sumOf { it.count },
                    min = min,
                    max = max,
                    isModelContainer = true,
                    modelGroupInfos = modelGroupInfos,
                    modelEntryId = modelEntry.id,
                    modelMinConstraint = 1,
                    modelMaxConstraint = 1,
                )
            }

            // Check for model variants (different model types in the same group)
            val variantModelEntries = group.selectionEntries?.filter { it.type == "model" && it.id != modelEntry.id } ?: emptyList()

            // Variants are the other entries of type "model" in the group, excluding the model
            // entry picked above.
            if (variantModelEntries.isNotEmpty()) {
                val variantOptions = variantModelEntries.map { variantEntry ->
                    val variantModelSelections = selection.selections?.filter { it.entryId.endsWith(variantEntry.id) } ?: emptyList()
                    val maxConstraint = variantEntry.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }
                    // A variant without a parent-scoped max allows one.
                    val variantMax = maxConstraint ?.value?.toIntOrNull() ?: 1
                    SelectionOption(
                        id = variantEntry.id,
                        name = variantEntry.name,
                        baseName = variantEntry.name,
                        type = SelectionOptionType.GROUP_OPTION,
                        entry = variantEntry,
                        group = group,
                        isSelected = variantModelSelections.isNotEmpty(),
                        isRequired = false,
                        costs = variantEntry.costs,
                        profiles = variantEntry.profiles,
                        rules = variantEntry.rules,
                        maxLimit = variantMax,
                        currentCount = variantModelSelections.size,
                    )
                }
                if (variantOptions.isNotEmpty()) {
                    // Sum the counts of all selections that belong to entries of this group
                    val variantCurrentCount = selection.selections?.sumOf { sel ->
                        if (group.selectionEntries?.any { entry -> sel.entryId.endsWith(entry.id) } == true) {
                            // Selections of the main model count here too, because they also
                            // belong to this group's entries. Two main models numbered 1 plus one
                            // variant numbered 2 give 4.
                            sel.number.toIntOrNull() ?: 1
                        } else {
                            0
                        }
                    } ?: 0
                    // Unlike the model constraints, min and max here take the first matching
                    // constraint of any scope.
                    val variantGroup = SelectionGroup(
                        id = "__variants_${group.id}",
                        name = group.name,
                        isContainer = true,
                        containerOptions = variantOptions,
                        constraints = group.constraints,
                        min = group.constraints?.firstOrNull { it.type == "min" }?.value?.toIntOrNull(),
                        max = group.constraints?.firstOrNull { it.type == "max" }?.value?.toIntOrNull(),
                        allowsDuplicates = false,
                        isSelectable = true,
                        nestedGroups = listOf(containerGroup),
                        count = variantCurrentCount,
                        flatten = group.flatten == "true",
                    )
                    ForcesLog.d("  [detectSelectionGroups] ➤ ADDING VARIANT GROUP: '${variantGroup.name}' (options=${variantOptions.size}, nestedModelContainer=true)")
                    // The model container is added only inside the variant group's nestedGroups,
                    // not on its own.
                    groups.add(variantGroup)
                } else {
                    // NOT a variant group - add the model group container directly
                    ForcesLog.d("  [detectSelectionGroups] ➤ ADDING MODEL GROUP CONTAINER (SEG): '${containerGroup.name}' (groups=${modelGroupInfos.size})")
                    groups.add(containerGroup)
                }
                // Mark variant entries as handled
                variantModelEntries.forEach { handledEntryIds.add(it.id) }
            } else {
                ForcesLog.d("  [detectSelectionGroups] ➤ ADDING MODEL GROUP CONTAINER (SEG): '${containerGroup.name}' (groups=${modelGroupInfos.size})")
                groups.add(containerGroup)
            }

            // Mark all entries in this group (and its nested containers) as handled
            handledEntryIds.add(group.id)
            // Also mark the model entry itself
            handledEntryIds.add(modelEntry.id)
            // Direct entries of the model are marked handled even when they were never turned into
            // mandatory options.
            modelEntry.selectionEntries?.forEach { handledEntryIds.add(it.id) }
            // Every wargear container, its entries, and both the link ids and link target ids are
            // listed. This covers an entry reached by link as well as by its own id.
            modelEntry.selectionEntryGroups?.forEach {
                handledEntryIds.add(it.id)
                it.selectionEntries?.forEach { e2 -> handledEntryIds.add(e2.id) }
                it.entryLinks?.forEach { el2 -> 
                    handledEntryIds.add(el2.id)
                    handledEntryIds.add(el2.targetId) // Also add target ID
                }
            }
        }
        // When no model entry or no model selection is found, both collections are empty.
        return DetectedGroups(groups, handledEntryIds)
    }
}
