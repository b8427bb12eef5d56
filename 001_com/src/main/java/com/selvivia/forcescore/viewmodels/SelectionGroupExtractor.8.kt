package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.ModifierVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources

/**
 * ==========================================================================================
 *                        SELECTION GROUP EXTRACTOR
 * ==========================================================================================
 *
 * Extracts and standardizes configuration for visual SelectionEntryGroups.
 * ==========================================================================================
 */
class SelectionGroupExtractor(
    private val resources: RosterEditingResources
) {



    /**
     * Builds one multi-model pool container per model entry in the group that has weapon groups
     * and is either fixed-count or repeatable. It also returns the ids of every entry, group and
     * link those containers cover.
     */
    fun detectInlineMultiModelPoolGroups(
        group: SelectionEntryGroupVO,
        selection: SelectionVO,
        roster: RosterVO?,
        containingForce: ForceVO?
    ): DetectedGroups {
        val groups = mutableListOf<SelectionGroup>()
        val handledEntryIds = mutableSetOf<String>()


        val modelCluster = group.selectionEntries?.filter { it.type == "model" } ?: emptyList()


        for (entry in modelCluster) {
            // Only parent-scoped constraints count, and a missing or non-numeric value becomes 0,
            // so a model with no max constraint has max 0.
            val min = entry.constraints?.firstOrNull { it.type == "min" && it.scope == "parent" }?.value?.toIntOrNull() ?: 0
            val max = entry.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }?.value?.toIntOrNull() ?: 0

            // For example, min 3 and max 3 is fixed; min 0 and max 0 is not.
            val isFixedQuantity = min > 0 && min == max
            // Formal groups and dynamic links are both accepted as weapon groups
            val linkedGroups = entry.selectionEntryGroups.orEmpty()
            val dynamicLinks = entry.entryLinks.orEmpty()
                .filter { it.type == "selectionEntryGroup" }
                .mapNotNull { resources.sharedSelectionEntryGroups[it.targetId] }
            val modelWeaponGroups = linkedGroups + dynamicLinks
            // A model with no formal or linked group is skipped entirely, and none of its ids are
            // added to handledEntryIds.
            val hasSignificantPoints = linkedGroups.any() || dynamicLinks.any()

            if (hasSignificantPoints) {
                // An instance matches on an entryId suffix or on the same name, so two entries
                // sharing a name both claim the instance.
                val instances = selection.selections?.filter {
                    it.entryId.endsWith(entry.id) || it.name == entry.name
                } ?: emptyList()

                // The effective max may differ from the declared one once the roster is taken into account
                val modelMaxConstraint = entry.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }
                // When resolveConstraintMax gives null, the declared parent max is used.
                val resolvedModelMax = resolveConstraintMax(modelMaxConstraint, entry, null, selection, containingForce, roster) ?: max

                // A group with min >= 1 and max == 1 that directly holds options forces a choice per model
                val hasMandatoryChoiceGroup = modelWeaponGroups.any { seg ->
                    val gMin = seg.constraints?.firstOrNull { it.type == "min" && it.scope == "parent" }?.value?.toIntOrNull() ?: 0
                    val gMax = seg.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }?.value?.toIntOrNull() ?: 0
                    gMin >= 1 && gMax == 1 && (!seg.selectionEntries.isNullOrEmpty() || !seg.entryLinks.isNullOrEmpty())
                }

                val maxConstraintId = modelMaxConstraint?.id
                val maxModifiers = if (maxConstraintId != null) {
                    entry.modifiers.orEmpty() + (entry.modifierGroups?.flatMap { it.modifiers.orEmpty() } ?: emptyList())
                } else {
                    emptyList<ModifierVO>()
                }
                // Only modifiers whose field is the max constraint's id count. For example, max 2
                // with increments of "1" and "2.0" gives potentialMax 5; non-numeric values add 0
                // and other modifier types are ignored.
                val maxConstraintModifiers = maxModifiers.filter { it.field == maxConstraintId }
                val maxHasModifier = maxConstraintModifiers.isNotEmpty()
                // Highest max reachable if every increment on the max constraint applies
                val potentialMax = max + maxConstraintModifiers
                    .filter { it.type == "increment" || it.type == "add" }
                    .sumOf { it.value.toDoubleOrNull()?.toInt() ?: 0 }

                // Fixed and repeatable are mutually exclusive. A repeatable model also needs a
                // single-pick mandatory group and a collective flag other than "true".
                val isRepeatableIndividual = !isFixedQuantity && entry.collective != "true" && hasMandatoryChoiceGroup &&
                    (resolvedModelMax > 1 || instances.size > 1 || maxHasModifier)
                if (!isFixedQuantity && !isRepeatableIndividual) continue

                // A fixed-count entry is rendered from its first instance only
                val instancesToRender = if (isFixedQuantity) listOfNotNull(instances.firstOrNull()) else instances
                // A fixed entry with no instance is dropped. A repeatable one still yields a
                // container with no modelGroupInfos and a total count of 0.
                if (instancesToRender.isEmpty() && !isRepeatableIndividual) continue

                ForcesLog.d(
                    "  [detectSelectionGroups] \u27a4 MULTI-MODEL POOL LEADER: '${entry.name}' in '${group.name}' " +
                        "(instances=${instancesToRender.size}, repeatable=$isRepeatableIndividual)"
                )

                val modelGroupInfos = instancesToRender.map { sel ->
                    val mandatoryGroups = mutableListOf<SelectionOption>()
                    val requiredGroups = mutableListOf<WeaponGroupOption>()
                    val weaponOptions = mutableListOf<SelectionOption>()

                    // Links with a fixed count (min == max > 0) are always equipped
                    entry.entryLinks?.forEach { link ->
                        val linkMin = link.constraints?.firstOrNull { it.type == "min" }?.value?.toIntOrNull() ?: 0
                        // These constraints are not filtered by scope, and a missing max defaults
                        // to 1 here rather than 0. So a link with only min 1 counts as always
                        // equipped.
                        val linkMax = link.constraints?.firstOrNull { it.type == "max" }?.value?.toIntOrNull() ?: 1
                        if (linkMin > 0 && linkMin == linkMax) {
                            val target = resources.sharedSelectionEntries[link.targetId]
                            // Prefixing with the instance id keeps option ids distinct between
                            // instances of the same model.
                            mandatoryGroups.add(SelectionOption(
                                id = "${sel.id}::mandatory::${link.id}",
                                name = link.name,
                                rawName = link.name,
                                type = SelectionOptionType.MANDATORY,
                                sourceEntryLink = link,
                                sourceEntry = target,
                                isSelected = true,
                                isMandatory = true,
                                adjustedCostRaw = link.costs ?: target?.costs,
                                profiles = target?.profiles,
                                rules = target?.rules
                            ))
                        }
                    }

                    // This is the same union as modelWeaponGroups: formal child groups plus shared
                    // groups reached through selectionEntryGroup links.
                    for (child in entry.selectionEntryGroups.orEmpty() + entry.entryLinks.orEmpty().filter { it.type == "selectionEntryGroup" }.mapNotNull { resources.sharedSelectionEntryGroups[it.targetId] }) {
                        val cMin = child.constraints?.firstOrNull { it.type == "min" && it.scope == "parent" }?.value?.toIntOrNull() ?: 0
                        val cMax = child.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }?.value?.toIntOrNull() ?: 0

                        // A direct choice group holds its options itself and has no nested groups
                        val hasDirectOptions = !child.selectionEntries.isNullOrEmpty() || !child.entryLinks.isNullOrEmpty()
                        // Unlike the mandatory check above, max may exceed 1 here, so a min 1, max
                        // 2 group is rendered even though it alone does not make the model
                        // repeatable.
                        val isDirectChoice = cMin >= 1 && cMax >= 1 && hasDirectOptions && child.selectionEntryGroups.isNullOrEmpty()

                        if (isDirectChoice) {
                            // Search for the instance that fills this choice group
                            val selWeapon = sel.selections?.firstOrNull { s ->
                                child.selectionEntries?.any { e -> s.entryId.endsWith(e.id) || s.name == e.name } == true ||
                                child.entryLinks?.any { l -> s.entryId.endsWith(l.id) || s.entryId.endsWith(l.targetId) } == true
                            }
                            // Only the first child selection matching this group is taken, so at
                            // most one option per group is marked selected. Entry ids win over
                            // link ids.
                            val selectedEntryId = selWeapon?.let { sw ->
                                (child.selectionEntries?.firstOrNull { e -> sw.entryId.endsWith(e.id) || sw.name == e.name }?.id)
                                    ?: (child.entryLinks?.firstOrNull { l -> sw.entryId.endsWith(l.id) || sw.entryId.endsWith(l.targetId) }?.id)
                            }

                            val wOptions = mutableListOf<SelectionOption>()
                            child.selectionEntries?.forEach { we ->
                                val isSel = selWeapon?.let { s -> s.entryId.endsWith(we.id) || s.name == we.name } == true
                                // Search visibility
                                val vis = if (isSel) true else isOptionVisible(we, null, roster, sel, containingForce)
                                // A selected option is always shown, even when isOptionVisible
                                // would hide it, so the current pick stays in the list.
                                if (vis) {
                                    wOptions.add(SelectionOption(
                                        id = "${sel.id}::${child.id}::${we.id}",
                                        name = we.name,
                                        rawName = we.name,

                                        type = SelectionOptionType.GROUP_OPTION,
                                        sourceEntry = we,
                                        sourceGroup = child,
                                        isSelected = isSel, isMandatory = false, adjustedCostRaw = we.costs,
                                        profiles = we.profiles,
                                        rules = we.resolvedRulesFor(resources)
                                    ))

                                    // weaponOptions gathers the selected options across all of
                                    // this instance's groups.
                                    if (isSel) weaponOptions.add(wOptions.last())
                                }
                            }

                            child.entryLinks?.forEach { wl ->
                                val isSel = selWeapon?.let { s -> s.entryId.endsWith(wl.id) || s.entryId.endsWith(wl.targetId) } == true
                                val target = resources.sharedSelectionEntries[wl.targetId]
                                val vis = if (isSel) true else isOptionVisible(target, wl, roster, sel, containingForce)
                                if (vis) {
                                    wOptions.add(SelectionOption(
                                        id = "${sel.id}::${child.id}::${wl.id}",
                                        name = wl.name,
                                        rawName = wl.name,

                                        type = SelectionOptionType.GROUP_OPTION,
                                        sourceEntryLink = wl,
                                        sourceEntry = target,
                                        sourceGroup = child,
                                        isSelected = isSel, isMandatory = false, adjustedCostRaw = wl.costs ?: target?.costs,
                                        profiles = target?.profiles,
                                        rules = target?.rules
                                    ))

                                    if (isSel) weaponOptions.add(wOptions.last())
                                }
                            }

                            // A group whose options are all hidden adds no WeaponGroupOption.
                            if (wOptions.isNotEmpty()) {
                                requiredGroups.add(WeaponGroupOption(
                                    id = child.id, name = child.name, options = wOptions,
                                    selectedEntryId = selectedEntryId
                                ))
                            }
                        }
                    }

                    // For example, resolved max 3, potentialMax 5 and 2 instances give a cap of 5.
                    // A fixed model's count is its min, whatever the instance's number; otherwise
                    // an unparsable number counts as 1.
                    val perInstanceCap = maxOf(resolvedModelMax, potentialMax, instances.size)
                    ModelGroupInfo(
                        selectionId = sel.id, count = if (isFixedQuantity) min else (sel.number.toIntOrNull() ?: 1),
                        weaponOptions = weaponOptions,
                        isRepeatableIndividual = isRepeatableIndividual,
                        mandatoryWeaponGroups = mandatoryGroups,
                        requiredWeaponGroups = requiredGroups,
                        name = entry.name,
                        perInstanceMin = if (isRepeatableIndividual) 1 else null,
                        perInstanceCap = if (isRepeatableIndividual) perInstanceCap else null,
                        sourceEntryId = entry.id
                    )
                }

                val containerGroup = if (isRepeatableIndividual) {
                    // For a repeatable model instancesToRender equals instances, so this matches
                    // perInstanceCap. The container's own constraint is fixed at 1..1, while its
                    // model total may range from 0 up to the cap.
                    val instanceCap = maxOf(resolvedModelMax, potentialMax, instancesToRender.size)
                    SelectionGroup(
                        id = "__model_group_container_${entry.id}",
                        name = entry.name,
                        isMandatory = false,
                        options = emptyList(),
                        multiModelTotalCount = modelGroupInfos.sumOf { it.count },
                        multiModelTotalMin = 0,
                        multiModelTotalMax = instanceCap,
                        isMultiModelPool = true,
                        modelGroupInfos = modelGroupInfos,
                        sourceEntryId = entry.id,
                        constraintMin = 1,
                        constraintMax = 1
                    )
                } else {
                    // The count reported is min rather than the sum of instance numbers.
                    SelectionGroup(
                        id = "__model_group_container_${entry.id}",
                        name = entry.name,
                        isMandatory = false,
                        options = emptyList(),
                        multiModelTotalCount = min,
                        multiModelTotalMin = min,
                        multiModelTotalMax = max,
                        isMultiModelPool = true,
                        modelGroupInfos = modelGroupInfos,
                        sourceEntryId = entry.id,
                        constraintMin = min,
                        constraintMax = max
                    )
                }

                ForcesLog.d("  [detectSelectionGroups] \u27a4 ADDING MULTI-MODEL POOL LEADER CONTAINER: '${containerGroup.name}'")
                groups.add(containerGroup)

                // The container covers the model, its child groups and their options
                handledEntryIds.add(entry.id)
                // Members of formal child groups are marked as handled. For groups reached through
                // links, only the link id and target id are added, not the shared group's members.
                entry.selectionEntryGroups?.forEach { childGroup ->
                    handledEntryIds.add(childGroup.id)
                    childGroup.selectionEntries?.forEach { grandchildEntry ->
                        handledEntryIds.add(grandchildEntry.id)
                    }
                    childGroup.entryLinks?.forEach { grandchildLink ->
                        handledEntryIds.add(grandchildLink.id)
                        handledEntryIds.add(grandchildLink.targetId)
                    }
                }
                entry.entryLinks?.forEach { link ->
                    handledEntryIds.add(link.id)
                    handledEntryIds.add(link.targetId)
                }
            }
        }

        return DetectedGroups(groups, handledEntryIds)
    }


}
