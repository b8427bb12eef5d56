package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.usecases.EvaluateOptionVisibilityUseCase
import com.selvivia.forcescore.utils.SelectionEntryClassifier
import com.selvivia.forcescore.validation.ConstraintResolver

/**
 * Builds selection groups for the model entries of a selection entry. Option visibility,
 * constraint values and shared entries and groups are resolved through the injected helpers.
 */
class SelectionGroupExtractor(
    private val resources: RosterEditingResources,
    private val classifier: SelectionEntryClassifier,
    private val constraintResolver: ConstraintResolver,
    private val evaluateOptionVisibilityUseCase: EvaluateOptionVisibilityUseCase,
) {
    /**
     * Detects the model entries of [selectionEntry] that are mandatory, have a parent-scoped
     * minimum of at least one, or have a visible default amount of one, and builds a group
     * for each of them.
     *
     * Split or variable-count models get a container group holding one model group per
     * selection; other models get one group per model selection with its nested groups.
     *
     * @param selectionEntry The parent selection entry being processed
     * @param selection The actual selection instance
     * @param roster Optional roster for constraint resolution
     * @param containingForce Optional force for constraint resolution
     * @return DetectedGroups containing the detected groups and the handled entry IDs
    */
    fun detectMandatoryModelGroups(
        selectionEntry: SelectionEntryVO?,
        selection: SelectionVO,
        roster: RosterVO?,
        containingForce: ForceVO?
    ): DetectedGroups {
        // A null entry yields no groups and no handled ids.
        if (selectionEntry == null) {
            return DetectedGroups(emptyList(), emptySet())
        }

        val groups = mutableListOf<SelectionGroup>()
        val handledEntryIds = mutableSetOf<String>()

        ForcesLog.d("EditSelectionViewModel: Processing selectionEntries for models with equipment")
        selectionEntry.selectionEntries?.forEach { entry ->
            // Skip upgrade-type entries
            if (entry.type == "upgrade") {
                ForcesLog.d("  Entry: ${entry.name} - Skipping (upgrade type)")
                return@forEach
            }

            // Check if entry is marked as mandatory model type
            val isMandatory = classifier.isMandatoryModel(entry)

            // Check if entry has a parent-scoped min constraint of at least 1
            val hasMinimum =
                entry.constraints?.any {
                    // An unparseable constraint value counts as 0 and so never qualifies. This
                    // test uses the raw value; the resolved min is only computed further down.
                    it.type == "min" && it.scope == "parent" && (it.value.toIntOrNull() ?: 0) >= 1
                } ?: false

            // Check if entry has a default amount of 1 (along with not hidden)
            val hasDefaultAmount = entry.defaultAmount == "1" && entry.hidden != "true"

            ForcesLog.d("  Entry: ${entry.name} - isMandatory=$isMandatory, hasMinimum=$hasMinimum, hasDefaultAmount=$hasDefaultAmount")

            // Multi-group collective models are handled separately
            val isMultiGroupCollective = classifier.isCollectiveModelWithMultipleGroups(entry)
            // These entries are left out of handledEntryIds, so they stay available to other
            // processing.
            if (isMultiGroupCollective) {
                ForcesLog.d("  Entry: ${entry.name} - Skipping (multi-group collective, handled separately)")
                return@forEach
            }

            // If ALL conditions are false, skip this entry
            if (!isMandatory && !hasMinimum && !hasDefaultAmount) {
                // Entries that meet none of the conditions are not marked as handled either.
                return@forEach
            }

            // Get min and max values from constraints (resolved)
            val minConstraint =
                entry.constraints?.firstOrNull { it.type == "min" && it.scope == "parent" }
            val maxConstraint =
                entry.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }
            // A missing parent-scoped min becomes 0 and a missing max becomes 1. Present
            // constraints are resolved, so their modifiers can change the raw value.
            val min =
                if (minConstraint != null) {
                    constraintResolver.resolveConstraintValue(minConstraint, entry, selection, containingForce, roster)
                } else {
                    0
                }
            val max =
                if (maxConstraint != null) {
                    constraintResolver.resolveConstraintValue(maxConstraint, entry, selection, containingForce, roster)
                } else {
                    1
                }

            ForcesLog.d("  Model constraints: min=$min, max=$max (resolved)")

            // Find ALL selections of this model (they may be split into multiple selections)
            val modelSelections =
                selection.selections?.filter {
                    // Entry ids can carry a "::"-joined prefix, so the match is on the id suffix.
                    // A selection with the same name also matches.
                    it.entryId.endsWith(entry.id) || it.name == entry.name
                } ?: emptyList()

            ForcesLog.d("  Found ${modelSelections.size} model selections")

            // Check if any model selection has a collective quantity greater than 1
            val hasCollectiveGroups = modelSelections.any { (it.number.toIntOrNull() ?: 1) > 1 }
            val isDefaultAmountSplit = modelSelections.size > 1
            // A single selection counts as a variable group when its number is above 1
            // or its model count can vary (max > min)
            val hasVariableModelCount = maxConstraint != null && max > 1 && max > min
            // Example: one selection with number "3", or one selection with number "1" whose max
            // is above its min, becomes a single variable group.
            val isSingleVariableGroup =
                !isDefaultAmountSplit &&
                    modelSelections.size == 1 &&
                    ((modelSelections.firstOrNull()?.number?.toIntOrNull() ?: 1) > 1 || hasVariableModelCount)

            if (isDefaultAmountSplit || isSingleVariableGroup) {
                // Create a container group with individual model groups nested inside

                // Total quantity is the sum of all selection.number values
                val totalModels = modelSelections.sumOf {
                    it.number.toIntOrNull() ?: 1
                }

                val modelGroupInfos =
                    modelSelections.map { sel ->
                        // Mandatory weapons: upgrade entries that are already selected
                        // or have a min constraint above zero
                        val mandatoryWeapons = mutableListOf<SelectionOption>()
                        // Upgrade children were skipped at the top level. Here they become
                        // mandatory weapons of each row when this selection already holds them or
                        // when any of their min constraints, of any scope, is above zero.
                        entry.selectionEntries?.filter { it.type == "upgrade" }?.forEach { wep ->
                            val hasSelection =
                                sel.selections?.any {
                                    it.entryId.endsWith(wep.id)
                                } == true

                            if (hasSelection ||
                                wep.constraints?.any { it.type == "min" && (it.value.toIntOrNull() ?: 0) > 0 } == true
                            ) {
                                mandatoryWeapons.add(
                                    SelectionOption(
                                        id = "${sel.id}::mandatory::${wep.id}",
                                        name = wep.name,
                                        displayName = wep.name,
                                        optionType = SelectionOptionType.MANDATORY,
                                        linkedEntry = wep,
                                        isSelected = true,
                                        isMandatory = true,
                                        costs = wep.costs,
                                        profiles = wep.profiles,
                                        rules = wep.rules,
                                    ),
                                )
                            }
                        }

                        // Build selectable weapon groups from the nested selectionEntryGroups
                        val selectableWeaponGroups = mutableListOf<WeaponGroupOption>()
                        // Links to shared groups are kept only when the target exists and is
                        // visible for this model selection. Own groups come before linked ones in
                        // allTopGroups.
                        val linkedTopGroups = entry.entryLinks.orEmpty()
                            .filter { it.type == "selectionEntryGroup" }
                            .mapNotNull { link ->
                                val g = resources.sharedSelectionEntryGroups[link.targetId] ?: return@mapNotNull null
                                val visible = evaluateOptionVisibilityUseCase.execute(
                                    entryLink = null,
                                    groupLink = link,
                                    linkedGroup = g,
                                    roster = roster,
                                    parentSelection = sel,
                                    containingForce = containingForce,
                                )
                                if (visible) asLinkedGroup(g, link) else null
                            }
                        val allTopGroups = entry.selectionEntryGroups.orEmpty() + linkedTopGroups
                        allTopGroups.forEach { nestedGroup ->
                            val nestedMin = nestedGroup.constraints?.firstOrNull { it.type == "min" && it.scope == "parent" }?.value?.toIntOrNull() ?: 0
                            val nestedMax = nestedGroup.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }?.value?.toIntOrNull() ?: 0

                            val hasEntries = !nestedGroup.selectionEntries.isNullOrEmpty() || !nestedGroup.entryLinks.isNullOrEmpty()
                            // A choice group lets the user pick directly among its own entries and links
                            val isChoiceGroupOrSelectable =
                                nestedMax >= 1 && hasEntries && nestedGroup.selectionEntryGroups.isNullOrEmpty()

                            if (isChoiceGroupOrSelectable) {
                                val groupWeaponOptions = mutableListOf<SelectionOption>()
                                nestedGroup.selectionEntries?.forEach { sub ->
                                    val isSubSelected =
                                        sel.selections?.any { it.entryId.endsWith(sub.id) } ?: false
                                    // An entry that is already selected is always listed, even
                                    // when it is no longer visible, so a current pick never
                                    // disappears from the group.
                                    if (isSubSelected || isOptionVisible(sub, null, roster, sel, containingForce)) {
                                        groupWeaponOptions.add(
                                            SelectionOption(
                                                id = "${sel.id}::${nestedGroup.id}::${sub.id}",
                                                name = sub.name,
                                                displayName = sub.name,
                                                optionType = SelectionOptionType.GROUP_OPTION,
                                                linkedEntry = sub,
                                                parentGroup = nestedGroup,
                                                isSelected = isSubSelected,
                                                costs = sub.costs,
                                                profiles = sub.profiles,
                                                rules = sub.rules,
                                            ),
                                        )
                                    }
                                }

                                // Also check entryLinks for selectable options
                                nestedGroup.entryLinks?.forEach { subLink ->
                                    val linkedEntry = resources.sharedSelectionEntries[subLink.targetId]
                                    val isSubLinkSelected =
                                        sel.selections?.any {
                                            // A link counts as selected when a child entry id ends
                                            // with either the link's target id or the link's own
                                            // id.
                                            it.entryId.endsWith(subLink.targetId) || it.entryId.endsWith(subLink.id)
                                        } ?: false
                                    if (isSubLinkSelected || isOptionVisible(linkedEntry, subLink, roster, sel, containingForce)) {
                                        groupWeaponOptions.add(
                                            SelectionOption(
                                                id = "${sel.id}::${nestedGroup.id}::${subLink.id}",
                                                name = subLink.name.ifEmpty { linkedEntry?.name ?: "" },
                                                displayName = subLink.name.ifEmpty { linkedEntry?.name ?: "" },
                                                optionType = SelectionOptionType.GROUP_OPTION,
                                                entryLink = subLink,
                                                linkedEntry = linkedEntry,
                                                parentGroup = nestedGroup,
                                                isSelected = isSubLinkSelected,
                                                // Link-specific costs take precedence over the linked entry's costs
                                                costs = subLink.costs ?: linkedEntry?.costs,
                                                profiles = linkedEntry?.profiles,
                                                rules = linkedEntry?.rules,
                                                associatedMaxLimit = linkedWeaponMax(subLink, linkedEntry, selection, containingForce, roster),
                                                selectedCount = linkedWeaponCount(subLink, sel, nestedGroup.id, isSubLinkSelected),
                                            ),
                                        )
                                    }
                                }

                                if (groupWeaponOptions.isNotEmpty()) {
                                    val isNoneSelected = groupWeaponOptions.none { it.isSelected }
                                    // Only prepend "(None)" when the group allows zero picks (min=0)
                                    if (nestedMin == 0) {
                                        groupWeaponOptions.add(
                                            0,
                                            SelectionOption(
                                                id = "${sel.id}::${nestedGroup.id}::__none__",
                                                name = "(None)",
                                                displayName = "(None)",
                                                optionType = SelectionOptionType.GROUP_OPTION,
                                                isSelected = isNoneSelected,
                                            ),
                                        )
                                    }
                                    val selectedOption = groupWeaponOptions.find { it.isSelected }
                                    selectableWeaponGroups.add(
                                        WeaponGroupOption(
                                            id = nestedGroup.id,
                                            name = nestedGroup.name,
                                            options = groupWeaponOptions,
                                            selectedOptionId = selectedOption?.id,
                                            minSelections = nestedMin,
                                            maxSelections = nestedMax,
                                            isFlattened = nestedGroup.flatten == "true",
                                        ),
                                    )
                                }
                                // Choice groups end here, and this continues with the next top
                                // group. Only non-choice groups reach the link and sub-group
                                // handling below.
                                return@forEach
                            }

                            nestedGroup.entryLinks?.forEach { link ->
                                if (link.type == "selectionEntry") {
                                    // A link whose target is not among the shared entries is
                                    // skipped.
                                    val linkedEntry = resources.sharedSelectionEntries[link.targetId] ?: return@forEach
                                    // Link constraints are read at any scope. A missing min is 0
                                    // and a missing max is 1. Example: min 1 and max 1 give a
                                    // fixed link, while min 0 and max 1 add nothing here.
                                    val linkMin = link.constraints?.firstOrNull { it.type == "min" }?.value?.toIntOrNull() ?: 0
                                    val linkMax = link.constraints?.firstOrNull { it.type == "max" }?.value?.toIntOrNull() ?: 1
                                    // A fixed linked entry (min=max>0) is shown with the mandatory options
                                    // instead of in a selectable group.
                                    val isFixedLink = linkMin > 0 && linkMin == linkMax
                                    if (isFixedLink) {
                                        mandatoryWeapons.add(
                                            SelectionOption(
                                                id = "${sel.id}::mandatory::${link.targetId}",
                                                name = link.name.ifEmpty { linkedEntry.name },
                                                displayName = link.name.ifEmpty { linkedEntry.name },
                                                optionType = SelectionOptionType.MANDATORY,
                                                entryLink = link,
                                                linkedEntry = linkedEntry,
                                                isSelected = true,
                                                isMandatory = true,
                                                costs = linkedEntry.costs,
                                                profiles = linkedEntry.profiles,
                                                rules = resolvedRulesFor(linkedEntry, resources),
                                            )
                                        )
                                    }
                                    // Entry links that are not fixed produce no option in this
                                    // branch.
                                    return@forEach
                                }

                                if (link.type == "selectionEntryGroup") {
                                    val linkedGroup = resources.sharedSelectionEntryGroups[link.targetId] ?: return@forEach
                                    // Linked groups that are not visible for this model selection
                                    // add nothing.
                                    if (!evaluateOptionVisibilityUseCase.execute(
                                            entryLink = null,
                                            groupLink = link,
                                            linkedGroup = linkedGroup,
                                            roster = roster,
                                            parentSelection = sel,
                                            containingForce = containingForce,
                                        )
                                    ) {
                                        return@forEach
                                    }

                                    val lgOptions = mutableListOf<SelectionOption>()
                                    val lgMaxConstraint = linkedGroup.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }
                                    // Limits default to 0 and 1 when linkedGroupLimit returns
                                    // null.
                                    val lgMin = linkedGroupLimit("min", linkedGroup, link, sel, roster, containingForce) ?: 0
                                    val lgMax = linkedGroupLimit("max", linkedGroup, link, sel, roster, containingForce) ?: 1
                                    // Options fall back to the group max only when it is above 1 and
                                    // differs from the group's raw max constraint value
                                    val rewrittenMax = lgMax.takeIf { it > 1 && lgMaxConstraint?.value?.toDoubleOrNull()?.toInt() != it }

                                    linkedGroup.selectionEntries?.forEach { lgEntry ->
                                        if (isOptionVisible(lgEntry, null, roster, selection, containingForce)) {
                                            val isLgEntrySelected = sel.selections?.any { it.entryId.endsWith(lgEntry.id) } ?: false
                                            // Counts are per model: selections summed over the
                                            // whole row are divided by the models in it. With 3
                                            // models and 6 matching selections this gives 2, and
                                            // integer division turns 5 into 1. Coercing to at
                                            // least 1 keeps a number of "0" or an unparseable
                                            // number from dividing by zero.
                                            val modelsInRow = (sel.number.toIntOrNull() ?: 1).coerceAtLeast(1)
                                            val lgEntryCount =
                                                (sel.selections?.filter { it.entryId.endsWith(lgEntry.id) }?.sumOf { it.number.toIntOrNull() ?: 1 } ?: 0) / modelsInRow
                                            val entryMaxConstraint = lgEntry.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }
                                            // The resolved max is used first and the raw
                                            // constraint value second. The option falls back to
                                            // rewrittenMax only when both are absent.
                                            val lgEntryMax = resolveConstraintMax(entryMaxConstraint, lgEntry, null, selection, containingForce, roster)
                                                ?: entryMaxConstraint?.value?.toIntOrNull()
                                            lgOptions.add(
                                                SelectionOption(
                                                    id = "${sel.id}::${linkedGroup.id}::${lgEntry.id}",
                                                    name = lgEntry.name,
                                                    displayName = lgEntry.name,
                                                    optionType = SelectionOptionType.GROUP_OPTION,
                                                    linkedEntry = lgEntry,
                                                    parentGroup = linkedGroup,
                                                    isSelected = isLgEntrySelected,
                                                    costs = lgEntry.costs,
                                                    profiles = lgEntry.profiles,
                                                    rules = lgEntry.rules,
                                                    associatedMaxLimit = lgEntryMax ?: rewrittenMax,
                                                    selectedCount = lgEntryCount,
                                                ),
                                            )
                                        }
                                    }

                                    linkedGroup.entryLinks?.forEach { lgLink ->
                                        val lgLinkEntry = resources.sharedSelectionEntries[lgLink.targetId]
                                        // A link whose target is missing skips the visibility
                                        // check and is still listed, with no costs, profiles or
                                        // rules.
                                        if (lgLinkEntry != null && !isOptionVisible(lgLinkEntry, lgLink, roster, selection, containingForce)) {
                                            return@forEach
                                        }
                                        val isLgLinkSelected =
                                            sel.selections?.any { it.entryId.endsWith(lgLink.targetId) || it.entryId.endsWith(lgLink.id) }
                                                ?: false
                                        val lgLinkCount =
                                            (sel.selections?.filter {
                                                it.entryId.endsWith(lgLink.targetId) || it.entryId.endsWith(lgLink.id)
                                            }?.sumOf { it.number.toIntOrNull() ?: 1 } ?: 0) / (sel.number.toIntOrNull() ?: 1).coerceAtLeast(1)
                                        val linkMaxConstraint = lgLink.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }
                                        val entryMaxConstraint = lgLinkEntry?.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }
                                        // The max is taken in this order: the link's resolved max,
                                        // its raw value, the linked entry's resolved max, then the
                                        // entry's raw value. A null from all four leaves the
                                        // option to fall back to rewrittenMax.
                                        val lgLinkMax = resolveConstraintMax(linkMaxConstraint, lgLinkEntry, lgLink, selection, containingForce, roster)
                                            ?: linkMaxConstraint?.value?.toIntOrNull()
                                            ?: resolveConstraintMax(entryMaxConstraint, lgLinkEntry, lgLink, selection, containingForce, roster)
                                            ?: entryMaxConstraint?.value?.toIntOrNull()
                                        lgOptions.add(
                                            SelectionOption(
                                                id = "${sel.id}::${linkedGroup.id}::${lgLink.targetId}",
                                                name = lgLink.name.ifEmpty { lgLinkEntry?.name ?: "" },
                                                displayName = lgLink.name.ifEmpty { lgLinkEntry?.name ?: "" },
                                                optionType = SelectionOptionType.GROUP_OPTION,
                                                entryLink = lgLink,
                                                linkedEntry = lgLinkEntry,
                                                parentGroup = linkedGroup,
                                                isSelected = isLgLinkSelected,
                                                costs = lgLinkEntry?.costs,
                                                profiles = lgLinkEntry?.profiles,
                                                rules = lgLinkEntry?.rules,
                                                associatedMaxLimit = lgLinkMax ?: rewrittenMax,
                                                selectedCount = lgLinkCount,
                                            ),
                                        )
                                    }

                                    if (lgOptions.isNotEmpty()) {
                                        selectableWeaponGroups.add(
                                            WeaponGroupOption(
                                                id = linkedGroup.id,
                                                name = link.name.ifEmpty { linkedGroup.name },
                                                options = lgOptions,
                                                selectedOptionId = null,
                                                minSelections = lgMin,
                                                maxSelections = lgMax,
                                                isFlattened = linkedGroup.flatten == "true",
                                            ),
                                        )
                                    }
                                }
                            }

                            // Nested groups of nested groups
                            nestedGroup.selectionEntryGroups?.forEach { ngg ->
                                val nggMin = ngg.constraints?.firstOrNull { it.type == "min" && it.scope == "parent" }?.value?.toIntOrNull() ?: 0
                                // A missing max defaults to 1 here, not 0 as for top groups.
                                val nggMax = ngg.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }?.value?.toIntOrNull() ?: 1
                                val subOptions = mutableListOf<SelectionOption>()
                                // A number of "0" becomes 1 here, so the divisions below never
                                // divide by zero.
                                val modelCountForGroups = sel.number.toIntOrNull()?.coerceAtLeast(1) ?: 1
                                // Entries in sub-groups are listed without a visibility check.
                                ngg.selectionEntries?.forEach { se ->
                                    val isSubSelected = sel.selections?.any { it.entryId.endsWith(se.id) } ?: false
                                    val subSelectionCount =
                                        (sel.selections?.filter { it.entryId.endsWith(se.id) }?.sumOf { it.number.toIntOrNull() ?: 1 } ?: 0) / modelCountForGroups
                                    subOptions.add(
                                        SelectionOption(
                                            id = "${sel.id}::${ngg.id}::${se.id}",
                                            name = se.name,
                                            displayName = se.name,
                                            optionType = SelectionOptionType.GROUP_OPTION,
                                            linkedEntry = se,
                                            parentGroup = ngg,
                                            isSelected = isSubSelected,
                                            costs = se.costs,
                                            profiles = se.profiles,
                                            rules = resolvedRulesFor(se, resources),
                                            selectedCount = subSelectionCount,
                                        ),
                                    )
                                }
                                // Also handle links in nested sub-groups
                                ngg.entryLinks?.forEach { ngl ->
                                        val nglEntry = resources.sharedSelectionEntries[ngl.targetId]
                                        val isNglSelected =
                                            sel.selections?.any { it.entryId.endsWith(ngl.targetId) || it.entryId.endsWith(ngl.id) }
                                                ?: false
                                        val nglSelectionCount =
                                            (sel.selections?.filter {
                                                it.entryId.endsWith(ngl.targetId) || it.entryId.endsWith(ngl.id)
                                            }?.sumOf { it.number.toIntOrNull() ?: 1 } ?: 0) / modelCountForGroups
                                        val linkMaxConstraint = ngl.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }
                                        val entryMaxConstraint = nglEntry?.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }
                                        val nglMax = resolveConstraintMax(linkMaxConstraint, nglEntry, ngl, selection, containingForce, roster)
                                            ?: linkMaxConstraint?.value?.toIntOrNull()
                                            ?: resolveConstraintMax(entryMaxConstraint, nglEntry, ngl, selection, containingForce, roster)
                                            ?: entryMaxConstraint?.value?.toIntOrNull()
                                        subOptions.add(
                                            SelectionOption(
                                                id = "${sel.id}::${ngg.id}::${ngl.targetId}",
                                                name = ngl.name.ifEmpty { nglEntry?.name ?: "" },
                                                displayName = ngl.name.ifEmpty { nglEntry?.name ?: "" },
                                                optionType = SelectionOptionType.GROUP_OPTION,
                                                entryLink = ngl,
                                                linkedEntry = nglEntry,
                                                parentGroup = ngg,
                                                isSelected = isNglSelected,
                                                costs = nglEntry?.costs,
                                                profiles = nglEntry?.profiles,
                                                rules = nglEntry?.rules,
                                                associatedMaxLimit = nglMax,
                                                selectedCount = nglSelectionCount,
                                            ),
                                        )
                                    }
                                if (subOptions.isNotEmpty()) {
                                    selectableWeaponGroups.add(
                                        WeaponGroupOption(
                                            id = ngg.id,
                                            name = ngg.name,
                                            options = subOptions,
                                            selectedOptionId = null,
                                            minSelections = nggMin,
                                            maxSelections = nggMax,
                                            isFlattened = ngg.flatten == "true",
                                        ),
                                    )
                                }
                            }
                        }

                        // This count is not coerced, so a number of "0" stays 0 here.
                        val modelCountForGroup = sel.number.toIntOrNull() ?: 1
                        // Only split models, with more than one selection, count as driven by the
                        // default amount.
                        val isDriven = modelSelections.size > 1
                        // Only a single variable group carries its own model limits
                        val modelMin = if (isSingleVariableGroup) min else null
                        val modelMax = if (isSingleVariableGroup) max else null

                        // A row of several models with weapons may be reduced to zero
                        val isAllowZero = modelCountForGroup > 1 && (mandatoryWeapons.isNotEmpty() || selectableWeaponGroups.isNotEmpty())

                        ModelGroupInfo(
                            id = sel.id,
                            modelCount = modelCountForGroup,
                            nestedGroups = emptyList(),
                            isDrivenByDefaultAmount = isDriven,
                            mandatoryWeapons = mandatoryWeapons,
                            selectableWeaponGroups = selectableWeaponGroups,
                            modelName = entry.name,
                            customMinModels = modelMin,
                            customMaxModels = modelMax,
                            driverEntryId = entry.id,
                            allowZeroCount = isAllowZero,
                        )
                    }

                // Create the container group
                val containerGroup =
                    SelectionGroup(
                        id = "__model_group_container_${entry.id}",
                        name = entry.name,
                        isModelEntry = false,
                        options = emptyList(),
                        totalModels = totalModels,
                        minModels = min,
                        maxModels = max,
                        isModelGroupContainer = true,
                        modelGroups = modelGroupInfos,
                        driverEntryId = entry.id,
                        customMinModels = if (isSingleVariableGroup) min else 1,
                        customMaxModels = max,
                    )
                ForcesLog.d("  [detectSelectionGroups] ➤ ADDING MODEL GROUP CONTAINER (defaultAmount split): '${containerGroup.name}' (groups=${modelGroupInfos.size}, totalModels=$totalModels)")
                groups.add(containerGroup)
                // In this branch modelSelections is never empty, so a marked entry always has a
                // container.
                handledEntryIds.add(entry.id)  // Mark as handled
            } else {
                // One regular group per model selection
                modelSelections.forEach { modelSelection ->
                    ForcesLog.d("    Processing model: ${modelSelection.name} (ID: ${modelSelection.id})")

                    // Extract all nested groups from this model instance
                    val nestedGroups = extractNestedGroupsFromModel(modelSelection, entry, selection, roster, containingForce)
                    ForcesLog.d("    Extracted ${nestedGroups.size} nested groups")

                    // A fixed (min==max) mandatory model always gets a group, even with no nested groups
                    val isFixedModel = isMandatory && min == max

                    if (nestedGroups.isNotEmpty() || isFixedModel) {
                        // With no nested groups, show the model's own selections that resolve to
                        // shared entries as a flat weapons group
                        val autoSelectedWeaponOptions = if (nestedGroups.isEmpty() && modelSelection.selections != null) {
                            modelSelection.selections!!.mapNotNull { subSel ->
                                val linkedEntry = resources.sharedSelectionEntries[subSel.entryId.substringAfterLast("::")]
                                // Inside this lambda, entry is the shared entry looked up for the
                                // sub-selection, not the model entry of the outer loop.
                                linkedEntry?.let { entry ->
                                    SelectionOption(
                                        id = subSel.entryId,
                                        name = subSel.name,
                                        displayName = subSel.name,
                                        optionType = SelectionOptionType.GROUP_OPTION,
                                        linkedEntry = entry,
                                        isSelected = true,
                                        isMandatory = true,
                                        costs = entry.costs,
                                        profiles = entry.profiles,
                                        rules = resolvedRulesFor(entry, resources),
                                    )
                                }
                            }
                        } else {
                            emptyList()
                        }

                        // Create a flat weapon group from direct auto-selections if any
                        val flatGroups = if (autoSelectedWeaponOptions.isNotEmpty()) {
                            listOf(
                                SelectionGroup(
                                    id = "__model_weapons_${modelSelection.id}",
                                    name = "Weapons",
                                    isModelEntry = false,
                                    options = autoSelectedWeaponOptions,
                                    nestedGroups = emptyList(),
                                ),
                            )
                        } else {
                            emptyList()
                        }

                        // The model's collective quantity
                        val modelCount = modelSelection.number.toIntOrNull() ?: 1

                        // Name: quantity prefix if collective (e.g. "2x Name"),
                        // otherwise a counter (e.g. "Name #1") if split
                        val groupName =
                            if (modelCount > 1) {
                                "${modelCount}x ${entry.name}"
                            } else if (modelSelections.size > 1) {
                                "${entry.name} #${modelSelections.indexOf(modelSelection) + 1}"
                            } else {
                                entry.name
                            }

                        val group =
                            SelectionGroup(
                                id = "__model_${modelSelection.id}",  // Use model selection ID for uniqueness
                                name = groupName,
                                isModelEntry = true,
                                options = emptyList(),
                                nestedGroups = nestedGroups + flatGroups,  // Wrap inner nested groups in outer group
                            )
                        ForcesLog.d("  [detectSelectionGroups] ➤ ADDING MODEL GROUP: '${group.name}' (id=${group.id}, nestedGroups=${group.nestedGroups.size})")
                        groups.add(group)
                    }
                }
                // The entry is marked as handled even when no group was added for it, for example
                // with no matching selections.
                handledEntryIds.add(entry.id)  // Mark as handled
            }
        }

        return DetectedGroups(groups, handledEntryIds)
    }

}
