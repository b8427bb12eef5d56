package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.ConditionVO
import com.selvivia.bsparse.vo.ConstraintVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.ModifierVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.usecases.EvaluateOptionVisibilityUseCase
import com.selvivia.forcescore.utils.SelectionEntryClassifier
import com.selvivia.forcescore.utils.SelectionTreeSearch
import com.selvivia.forcescore.validation.ConstraintResolver

/**
 * Check if this selection is definitively filed under a different sibling group.
 * Returns false if there is no attribution, if the path already contains this group,
 * or if no segment names another sibling group.
 *
 * Uses entryGroupId (the selectionEntryGroup attribution) rather than
 * catalogueHierarchy (category membership) to determine which selection
 * group a selection belongs to.
 */
fun SelectionVO.isFiledUnderSiblingGroup(
    groupId: String,
    siblingGroupIds: Set<String>
): Boolean {
    // Empty segments from leading, trailing or doubled "::" are dropped; a null entryGroupId gives
    // false.
    val segments = entryGroupId
        ?.split("::")
        ?.filter { it.isNotEmpty() }
        ?: return false  // No attribution data

    // Filed under this group itself
    if (groupId in segments) return false

    // With groupId "c" and siblings {"b"}, path "a::b" gives true.
    return segments.any { it != groupId && it in siblingGroupIds }
}

/**
 * Turns one composition selection and its entry definition into SelectionGroup sections. It does
 * not change the selections it reads.
 */
class SelectionGroupExtractor(
    private val resources: RosterEditingResources,
    private val classifier: SelectionEntryClassifier,
    // Lazily supplies the unit for option visibility checks.
    unitProvider: (() -> SelectionVO)? = null
) {
    private val constraintResolver = ConstraintResolver(resources)
    private val evaluateOptionVisibilityUseCase = EvaluateOptionVisibilityUseCase(
        resources,
        unitProvider
    )

    /**
     * Detects inner selection groups within a composition selection.
     * This handles both weapon swaps and model count allocation pools.
     */
    fun detectCompositionInnerGroups(
        compositionSel: SelectionVO, 
        compositionEntry: SelectionEntryVO
    ): List<SelectionGroup> {
        val innerGroups = mutableListOf<SelectionGroup>()

        // STEP 1: Root-level model links. Fixed-count models (min == max) become split
        // sections; optional 0..N models get a single counter row.
        entryLoop@ for (link in compositionEntry.entryLinks ?: emptyList()) {
            // Shared entries are looked up by the link's target id.
            val targetEntry = resources.sharedSelectionEntries[link.targetId]
                ?: continue@entryLoop  // Not a root-level shared entry (e.g. lives in a pool group)
            
            // Non-model links, such as wargear, are not turned into sections here.
            if (targetEntry.type != "model") continue@entryLoop

            // Missing or non-integer values fall back to min 0 and max 1. Because toIntOrNull
            // rejects "2.0", such a value also falls back.
            val min = link.constraints?.firstOrNull { it.type == "min" }?.value?.toIntOrNull() ?: 0
            val max = link.constraints?.firstOrNull { it.type == "max" }?.value?.toIntOrNull() ?: 1
            
            // A link matching neither this branch nor the optional one, such as min 1 and max 3,
            // or min above max, adds no group.
            if (min > 0 && min == max) {
                // A row matches on the entry-id suffix, the link id, or an equal name. Any entry
                // with the same name therefore also matches.
                val instances = compositionSel.selections?.filter { 
                    it.entryId.endsWith(targetEntry.id) || 
                    it.entryId == link.id ||
                    it.name == targetEntry.name
                } ?: emptyList()
                
                // With no selected rows, no section is added. The link is still skipped by the
                // continue below.
                if (instances.isNotEmpty()) {
                    val instanceRows = instances.map { instance ->
                        instance to buildWargearFor(targetEntry, instance)
                    }
                    // buildWargearFor returns mandatory weapons, selectable groups, and per-model
                    // options. Only the first two decide whether rows are shown.
                    val hasDeterminableWargear = instanceRows.any { (_, wargear) ->
                        wargear.second.isNotEmpty() || wargear.first.isNotEmpty()
                    }

                    // Only create split sections when at least one row has wargear to show.
                    if (hasDeterminableWargear) {
                        // A row without an integer number counts as one model. For example,
                        // numbers "2", "3" and none give 6.
                        val totalQty = instances.sumOf { it.number?.toIntOrNull() ?: 1 }
                        val isCollective = targetEntry.collective == "true"
                        // Rows can be split only when more than one model is required and the
                        // entry is not collective. The collective flag must be exactly the string
                        // "true".
                        val canSplitRows = min > 1 && !isCollective
                        ForcesLog.d("  [COMPOSITION-CONTAINER] ➤ FIXED-COUNT MODEL: '${targetEntry.name}' $totalQty/$max in ${instances.size} row(s)")
                        innerGroups.add(SelectionGroup(
                            id = "__composition_model_${targetEntry.id}",
                            name = targetEntry.name,
                            options = emptyList(),
                            currentCount = totalQty,
                            minCount = min,
                            maxCount = max,
                            isModelGroupContainer = true,
                            modelGroupSelections = instanceRows.map { (instance, wargear) ->
                                val count = instance.number?.toIntOrNull() ?: 1
                                // minCount and maxCount equal the row's own count, which pins each
                                // row. Reduction below min is allowed only when splitting is
                                // allowed and there are at least two rows.
                                ModelGroupInfo(
                                    count = count,
                                    weaponSelections = wargear.third,
                                    canRemove = canSplitRows && instances.size > 1,
                                    mandatoryWeapons = wargear.first,
                                    selectableWeapons = wargear.second,
                                    minCount = count,
                                    maxCount = count,
                                    parentSelectionId = targetEntry.id,
                                    selectionId = compositionSel.id
                                )
                            }
                        ))
                    }
                }
                continue@entryLoop
            }

            // Optional model link (0..N)
            if (min == 0 && max >= 1) {
                // Unlike the fixed-count branch, this does not match on the link id.
                val selectedInstances = compositionSel.selections?.filter { s ->
                    s.entryId.endsWith(targetEntry.id) ||
                    s.name == targetEntry.name
                } ?: emptyList()

                // This is the first matching row's number, not a sum. Rows numbered 2 and 3 give
                // 2. The row count is used only when the first number is missing or not an
                // integer.
                val currentCount = selectedInstances.firstOrNull()?.number?.toIntOrNull()
                    ?: selectedInstances.size

                ForcesLog.d("  [COMPOSITION-CONTAINER] ➤ OPTIONAL MODEL: '${targetEntry.name}' $min-$max (current=$currentCount, perModelCosts=${link.costs ?: targetEntry.costs})")
                // Per-model costs on the link take precedence over the entry's own costs.
                val linkCosts = link.costs ?: targetEntry.costs
                innerGroups.add(SelectionGroup(
                    id = "__composition_model_${targetEntry.id}",
                    name = targetEntry.name,
                    options = emptyList(),
                    currentCount = currentCount,
                    minCount = min,
                    maxCount = max,
                    isModelGroupContainer = true,
                    modelGroupSelections = listOf(
                        ModelGroupInfo(
                            count = currentCount,
                            weaponSelections = emptyList(),
                            canRemove = true,
                            parentSelectionId = targetEntry.id,
                            selectionId = compositionSel.id,
                            minCount = min,
                            maxCount = max,
                            costs = linkCosts
                        )
                    )
                ))
            }
        }

        // STEP 1.7: Process inline model selectionEntries with exact fixed model limits.
        // These are entries defined directly inside a composition group's `selectionEntries`
        // (not via global `sharedSelectionEntries`) and are surfaced as split-mode sections.
        val handledSubGroupIds = mutableSetOf<String>()
        for (subGroup in compositionEntry.selectionEntryGroups ?: emptyList()) {
            // Only process groups that hold exactly one inline model entry
            val entries = subGroup.selectionEntries?.filter { it.type == "model" }
            // A group holding zero models, or two or more, is not handled here.
            if (entries != null && entries.size == 1) {
                val entry = entries.first()
                // Only constraints scoped to "parent" count here. Max defaults to 0, so an entry
                // without one is never treated as fixed.
                val min = entry.constraints?.firstOrNull { it.type == "min" && it.scope == "parent" }?.value?.toIntOrNull() ?: 0
                val max = entry.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }?.value?.toIntOrNull() ?: 0

                // Treat as fixed-model when min == max and nonzero
                if (min == 0 || min != max) continue

                val childGroups = entry.selectionEntryGroups ?: emptyList()
                // Without child groups, the model has no wargear groups to offer.
                if (childGroups.isEmpty()) continue

                // Only the first matching selection is used, even if several rows match.
                val modelSel = compositionSel.selections?.firstOrNull {
                    it.entryId.endsWith(entry.id) || it.name == entry.name
                } ?: continue

                val (mandatoryWeapons, dynamicGroups, legacyOptions) = buildWargearFor(entry, modelSel)
                // With no mandatory or selectable wargear, there is nothing to split. The group is
                // left for STEP 2.
                if (dynamicGroups.isEmpty() && mandatoryWeapons.isEmpty()) continue

                val allowedCount = min
                // A missing or non-integer number is taken as the fixed count.
                val actualCount = modelSel.number?.toIntOrNull() ?: allowedCount

                // The id is recorded only after every skip check has passed. A group skipped
                // above, for example one with no wargear, is still examined as a pool in STEP 2.
                handledSubGroupIds.add(subGroup.id)
                ForcesLog.d("  [COMPOSITION-CONTAINER] ➤ FIXED-COUNT INLINE MODEL: '${entry.name}' x${actualCount} with ${dynamicGroups.size} weapon group(s)")
                innerGroups.add(SelectionGroup(
                    id = "__composition_model_${entry.id}",
                    name = entry.name,
                    options = emptyList(),
                    currentCount = actualCount,
                    minCount = allowedCount,
                    maxCount = allowedCount,
                    isModelGroupContainer = true,
                    modelGroupSelections = listOf(
                        ModelGroupInfo(
                            selectionId = modelSel.id,
                            count = actualCount,
                            weaponSelections = legacyOptions,
                            canRemove = false,
                            mandatoryWeapons = mandatoryWeapons,
                            selectableWeapons = dynamicGroups
                        )
                    )
                ))
            }
        }

        // STEP 2: Process model POOL subgroups, each added as its own pool section.
        val compositionAncestorParts = compositionSel.entryId.split("::").dropLast(1)
        for (subGroup in compositionEntry.selectionEntryGroups ?: emptyList()) {
            // Skip if this subGroup was already handled in STEP 1.7 (inline fixed-entry)
            if (handledSubGroupIds.contains(subGroup.id)) continue

            // Any link to a shared entry group marks the subgroup as a pool, whatever that group
            // contains.
            val hasModels = subGroup.entryLinks?.any { 
                val entry = resources.sharedSelectionEntries[it.targetId]
                entry?.type == "model" || resources.sharedSelectionEntryGroups.containsKey(it.targetId)
            } ?: false
            
            // Inline models are searched only directly and one group level down. That matches what
            // the loops below collect.
            val hasInlineModels = (subGroup.selectionEntries?.any { it.type == "model" } ?: false) ||
                (subGroup.selectionEntryGroups?.any { g -> g.selectionEntries?.any { it.type == "model" } ?: false } ?: false)

            if (hasModels || hasInlineModels) {
                // Pool bounds ignore scope. Both default to 0 when missing, so an unset max is 0.
                val min = subGroup.constraints?.firstOrNull{it.type == "min"}?.value?.toIntOrNull() ?: 0
                val max = subGroup.constraints?.firstOrNull{it.type == "max"}?.value?.toIntOrNull() ?: 0

                // Collect all ModelGroupInfo instances for this POOL subgroup
                val poolModelGroups = mutableListOf<ModelGroupInfo>()
                
                // Process entry links (shared model entries or shared groups of models)
                for (link in subGroup.entryLinks ?: emptyList()) {
                    val entry = resources.sharedSelectionEntries[link.targetId]
                    if (entry != null && entry.type == "model") {
                        // Parsing through Double accepts "2.0" and truncates "2.5" to 2. The max
                        // stays null when the link has none.
                        val entryMin = link.constraints?.firstOrNull { it.type == "min" }?.value?.toDoubleOrNull()?.toInt() ?: 0
                        val entryMax = link.constraints?.firstOrNull { it.type == "max" }?.value?.toDoubleOrNull()?.toInt()
                        
                        // Selections of this model within the composition
                        val instances = compositionSel.selections?.filter { 
                            it.entryId.endsWith(entry.id) || 
                            it.name == entry.name 
                        } ?: emptyList()
                        
                        // This is the first row's number, or else the number of rows, which is 0
                        // when nothing is selected.
                        val totalCount = instances.firstOrNull()?.number?.toDoubleOrNull()?.toInt() ?:
                                        instances.firstOrNull()?.number?.toIntOrNull() ?: instances.size
                        
                        val entryInstance = instances.firstOrNull()
                        val entryId = entryInstance?.id ?: "__pool_placeholder_${entry.id}"
                        // The path is the composition's ancestors plus the subgroup. For example,
                        // ancestors [a, b] and subgroup g give "a::b::g". It falls back to the
                        // subgroup id when empty.
                        val linkIds = (compositionAncestorParts + subGroup.id)
                        val entryPath = linkIds.joinToString("::")
                        poolModelGroups.add(ModelGroupInfo( 
                            count = totalCount, 
                            weaponSelections = emptyList(),
                            canRemove = false, 
                            selectableWeapons = emptyList(),
                            name = entry.name,
                            minCount = entryMin,
                            maxCount = entryMax,
                            parentSelectionId = entry.id,
                            selectionId = compositionSel.id,
                            entryId = entryPath.ifEmpty { subGroup.id }
                        ))
                    } else {
                        // Links that target neither a model entry nor a shared group add nothing.
                        val group = resources.sharedSelectionEntryGroups[link.targetId]
                        if (group != null) {
                            for (entry in (group.selectionEntries ?: emptyList())) {
                                if (entry.type == "model") {
                                    // Bounds come from the grouped entry's own constraints, not
                                    // from the link.
                                    val entryMin = entry.constraints?.firstOrNull { it.type == "min" }?.value?.toDoubleOrNull()?.toInt() ?: 0
                                    val entryMax = entry.constraints?.firstOrNull { it.type == "max" }?.value?.toDoubleOrNull()?.toInt()
                                    
                                    val instances = compositionSel.selections?.filter { 
                                        it.entryId.endsWith(entry.id) || 
                                        it.name == entry.name 
                                    } ?: emptyList()
                                    
                                    val entryId = instances.firstOrNull()?.id ?: "__pool_placeholder_${entry.id}"
                                    // The count here is the number of matching rows; the
                                    // selections' number field is not read.
                                    val count = instances.size
                                    // The path runs through the link id and then the shared group
                                    // id.
                                    val linkIds = (compositionAncestorParts + link.id + group.id)
                                    val entryPath = linkIds.joinToString("::")
                                    poolModelGroups.add(ModelGroupInfo( 
                                        count = count, 
                                        weaponSelections = emptyList(),
                                        canRemove = false, 
                                        selectableWeapons = emptyList(),
                                        name = entry.name,
                                        minCount = entryMin,
                                        maxCount = entryMax,
                                        parentSelectionId = entry.id,
                                        selectionId = compositionSel.id,
                                        entryId = entryPath.ifEmpty { group.id }
                                    ))
                                }
                            }
                        }
                    }
                }

                // Process inline selection entries
                for (entry in (subGroup.selectionEntries ?: emptyList()).filter { it.type == "model" }) {
                    val entryMin = entry.constraints?.firstOrNull { it.type == "min" && it.scope == "parent" }?.value?.toDoubleOrNull()?.toInt() ?: 0
                    val entryMax = entry.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }?.value?.toDoubleOrNull()?.toInt()
                    
                    val instances = compositionSel.selections?.filter { 
                        it.entryId.endsWith(entry.id) || 
                        it.name == entry.name 
                    } ?: emptyList()
                    
                    val totalCount = instances.firstOrNull()?.number?.toDoubleOrNull()?.toInt() ?:
                                    instances.firstOrNull()?.number?.toIntOrNull() ?: instances.size
                    
                    val entryInstance = instances.firstOrNull()
                    val entryInstanceId = entryInstance?.id ?: "__pool_placeholder_${entry.id}"
                    val linkIds = (compositionAncestorParts + subGroup.id)
                    val entryPath = linkIds.joinToString("::")
                    poolModelGroups.add(ModelGroupInfo( 
                        count = totalCount, 
                        weaponSelections = emptyList(),
                        canRemove = false, 
                        selectableWeapons = emptyList(),
                        name = entry.name,
                        minCount = entryMin,
                        maxCount = entryMax,
                        parentSelectionId = entry.id,
                        selectionId = compositionSel.id,
                        entryId = entryPath.ifEmpty { subGroup.id }
                    ))
                }
                
                for (nestedGroup in subGroup.selectionEntryGroups ?: emptyList()) {
                    for (entry in (nestedGroup.selectionEntries ?: emptyList()).filter { it.type == "model" }) {
                        // Nested models have no lower bound; only a "parent"-scoped max is read.
                        val entryMin = 0
                        val entryMax = entry.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }?.value?.toDoubleOrNull()?.toInt()
                        
                        val instances = compositionSel.selections?.filter { 
                            it.entryId.endsWith(entry.id) || 
                            it.name == entry.name 
                        } ?: emptyList()
                        
                        val entryInstanceId = instances.firstOrNull()?.id ?: "__pool_placeholder_${entry.id}"
                        val count = instances.size
                        // The path includes both the subgroup and the nested group.
                        val linkIds = (compositionAncestorParts + subGroup.id + nestedGroup.id)
                        val entryPath = linkIds.joinToString("::")
                        poolModelGroups.add(ModelGroupInfo( 
                            count = count, 
                            weaponSelections = emptyList(),
                            canRemove = false, 
                            selectableWeapons = emptyList(),
                            name = entry.name,
                            minCount = entryMin,
                            maxCount = entryMax,
                            parentSelectionId = entry.id,
                            selectionId = compositionSel.id,
                            entryId = entryPath.ifEmpty { nestedGroup.id }
                        ))
                    }
                }

                // A subgroup that yields no model entries adds no section.
                if (poolModelGroups.isNotEmpty()) {
                    // If this pool has an exact min==max (fixed count), add the missing
                    // models to the first model group.
                    val adjustedPoolModelGroups = if (min > 0 && min == max) {
                        // For a fixed pool, any shortfall is added to the first model type. For
                        // example, min = max = 5 with counts 2 and 1 makes the first 4, for a
                        // total of 5. Counts above the fixed value are left as they are.
                        val current = poolModelGroups.sumOf { it.count }
                        val deficit = min - current
                        if (deficit > 0 && poolModelGroups.isNotEmpty()) {
                            val first = poolModelGroups.first()
                            listOf(first.copy(count = first.count + deficit)) + poolModelGroups.drop(1)
                        } else poolModelGroups
                    } else poolModelGroups

                    // The total is taken after the top-up, so it matches the rows shown.
                    val totalCount = adjustedPoolModelGroups.sumOf { it.count }
                    
                    ForcesLog.d("  [COMPOSITION-CONTAINER] ➤ MODEL POOL: '${subGroup.name}' with ${adjustedPoolModelGroups.size} model type(s), total=$totalCount")
                    innerGroups.add(SelectionGroup(
                        id = "__composition_pool_${subGroup.id}",
                        name = subGroup.name,
                        options = emptyList(),
                        currentCount = totalCount,
                        minCount = min,
                        maxCount = max,
                        isModelGroupContainer = true,
                        modelGroupSelections = adjustedPoolModelGroups
                    ))
                }
            }
        }
        
        // Sections come in this order: root-level model links, then inline fixed models, then
        // pools.
        return innerGroups
    }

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
                                        selectionEntry = mandatoryUpgradeEntry,
                                        type = SelectionOptionType.MANDATORY,
                                        isSelected = true,
                                        isRequired = true,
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
                                            selectionEntry = linkedEntry,
                                            type = SelectionOptionType.MANDATORY,
                                            isSelected = true,
                                            isRequired = true,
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
                                            selectionEntry = groupOption,
                                            selectionEntryGroup = eachEntryGroup,
                                            type = SelectionOptionType.GROUP_OPTION,
                                            isSelected = isSelected,
                                            isRequired = false,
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
                                            selectionEntry = linkedEntry,
                                            selectionEntryGroup = eachEntryGroup,
                                            type = SelectionOptionType.GROUP_OPTION,
                                            isSelected = isSelected,
                                            isRequired = false,
                                            costs = linkOption.costs ?: linkedEntry?.costs,
                                            profiles = linkedEntry?.profiles,
                                            rules = linkedEntry?.rules,
                                            maxSelections = linkedWeaponMax(linkOption, linkedEntry, selection, null, null),
                                            currentSelections = linkedWeaponCount(linkOption, modelSel, eachEntryGroup.id, isSelected)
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
                                                type = SelectionOptionType.GROUP_OPTION,
                                                isSelected = !anySelected,
                                                isRequired = false
                                            )
                                        )
                                    }

                                    weaponGroupsInfoList.add(
                                        WeaponGroupOption(
                                            groupId = eachEntryGroup.id,
                                            groupName = eachEntryGroup.name,
                                            options = groupOptions,
                                            selectedOptionId = if (anySelected) selectedOptionId else groupOptions.firstOrNull()?.id,
                                            groupMin = minSelections,
                                            groupMax = maxSelections,
                                            flatten = eachEntryGroup.flatten == "true"
                                        )
                                    )
                                }
                            }

                            modelGroupsInfoList.add(
                                ModelGroupInfo(
                                    selectionId = modelSel.id,
                                    count = modelSel.number?.toIntOrNull() ?: dataMinPerGroup,
                                    weaponSelections = legacyWeaponOptions,
                                    mandatoryWeapons = availableMandatoryUpgrades,
                                    selectableWeapons = weaponGroupsInfoList
                                )
                            )
                        }

                        // The container carries no options itself. Each model group's choices live
                        // in modelGroups.
                        val newContainerGroup = SelectionGroup(
                            id = "__model_group_container_${childEntry.id}",
                            name = childEntry.name,
                            options = emptyList(),
                            isModelGroupContainer = true,
                            modelGroupSelections = modelGroupsInfoList,
                            maxCount = dataMaxPerGroup,
                            modelGroupMin = dataMinPerGroup,
                            modelGroupMax = overallMaxModels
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
                                selectionEntry = innerEntry,
                                selectionEntryGroup = entryGroup,
                                type = SelectionOptionType.GROUP_OPTION,
                                isSelected = currentSelection?.entryId?.endsWith(innerEntry.id) ?: false,
                                isRequired = false,
                                costs = innerEntry.costs,
                                profiles = innerEntry.profiles,
                                rules = innerEntry.resolvedRulesFor(resources),
                                maxSelections = 1
                            )
                            groupOptions.add(groupOption)
                        }

                        // The single-collective path adds groups but never marks ids as handled.
                        if (groupOptions.isNotEmpty()) {
                            val collectiveGroup = SelectionGroup(
                                id = "__collective_${collectiveSelection.id}_${entryGroup.id}_weapons",
                                name = "${childEntry.name} - ${entryGroup.name}",
                                options = groupOptions,
                                nestedGroups = emptyList()  // Empty for collective weapon groups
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

  /**
   * Only the first selection matching any entry of a group is considered, so each group unwraps at
   * most one container.
   */
  fun unwrapCompositionContainers(
    selectionEntry: SelectionEntryVO?,
    selection: SelectionVO
  ): List<SelectionGroup> {
    val innerGroups = mutableListOf<SelectionGroup>()

    // A null entry yields an empty list rather than null.
    if (selectionEntry == null) return innerGroups

    for (group in selectionEntry.selectionEntryGroups ?: emptyList()) {
      // Skip groups whose entries are known and contain no composition container
      if (group.selectionEntries?.none { classifier.isCompositionContainerEntry(it) } == true) continue

      // Find the user's selection within this group's entries
      val selectedCompositionSel = selection.selections?.firstOrNull { sel ->
        group.selectionEntries?.any { entry -> sel.entryId.endsWith(entry.id) } == true
      } ?: continue

      // Find the matching entry for the selected selection
      val compositionEntry = group.selectionEntries?.firstOrNull { entry ->
        selectedCompositionSel.entryId?.endsWith(entry.id) == true
      } ?: continue

      // The first match may be an ordinary entry in a group that also holds containers, so skip
      // it.
      if (!classifier.isCompositionContainerEntry(compositionEntry)) continue

      ForcesLog.d(
        "  [COMPOSITION-CONTAINER] Unwrapping " +
            "'${compositionEntry.name}' (selId=${selectedCompositionSel.id})"
      )
      val inner = detectCompositionInnerGroups(selectedCompositionSel, compositionEntry)
      ForcesLog.d(
        "  [COMPOSITION-CONTAINER] Created ${inner.size} inner groups: ${inner.map { it.name }}"
      )
      // Inner groups from every group are kept in group order.
      innerGroups.addAll(inner)
    }
    return innerGroups
  }

    /**
     * Builds selection groups for the model entries of a selection entry. Option visibility,
     * constraint values and shared entries and groups are resolved through the injected helpers.
     */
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
                                        type = SelectionOptionType.MANDATORY,
                                        selectionEntry = wep,
                                        isSelected = true,
                                        isRequired = true,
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
                                    link = null,
                                    group = g,
                                    rosterContext = roster,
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
                                                type = SelectionOptionType.GROUP_OPTION,
                                                selectionEntry = sub,
                                                selectionEntryGroup = nestedGroup,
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
                                                type = SelectionOptionType.GROUP_OPTION,
                                                entryLink = subLink,
                                                selectionEntry = linkedEntry,
                                                selectionEntryGroup = nestedGroup,
                                                isSelected = isSubLinkSelected,
                                                // Link-specific costs take precedence over the linked entry's costs
                                                costs = subLink.costs ?: linkedEntry?.costs,
                                                profiles = linkedEntry?.profiles,
                                                rules = linkedEntry?.rules,
                                                maxSelections = linkedWeaponMax(subLink, linkedEntry, selection, containingForce, roster),
                                                currentSelections = linkedWeaponCount(subLink, sel, nestedGroup.id, isSubLinkSelected),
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
                                                type = SelectionOptionType.GROUP_OPTION,
                                                isSelected = isNoneSelected,
                                            ),
                                        )
                                    }
                                    val selectedOption = groupWeaponOptions.find { it.isSelected }
                                    selectableWeaponGroups.add(
                                        WeaponGroupOption(
                                            groupId = nestedGroup.id,
                                            groupName = nestedGroup.name,
                                            options = groupWeaponOptions,
                                            selectedOptionId = selectedOption?.id,
                                            groupMin = nestedMin,
                                            groupMax = nestedMax,
                                            flatten = nestedGroup.flatten == "true",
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
                                                type = SelectionOptionType.MANDATORY,
                                                entryLink = link,
                                                selectionEntry = linkedEntry,
                                                isSelected = true,
                                                isRequired = true,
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
                                            link = null,
                                            group = linkedGroup,
                                            rosterContext = roster,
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
                                                    type = SelectionOptionType.GROUP_OPTION,
                                                    selectionEntry = lgEntry,
                                                    selectionEntryGroup = linkedGroup,
                                                    isSelected = isLgEntrySelected,
                                                    costs = lgEntry.costs,
                                                    profiles = lgEntry.profiles,
                                                    rules = lgEntry.rules,
                                                    maxSelections = lgEntryMax ?: rewrittenMax,
                                                    currentSelections = lgEntryCount,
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
                                                type = SelectionOptionType.GROUP_OPTION,
                                                entryLink = lgLink,
                                                selectionEntry = lgLinkEntry,
                                                selectionEntryGroup = linkedGroup,
                                                isSelected = isLgLinkSelected,
                                                costs = lgLinkEntry?.costs,
                                                profiles = lgLinkEntry?.profiles,
                                                rules = lgLinkEntry?.rules,
                                                maxSelections = lgLinkMax ?: rewrittenMax,
                                                currentSelections = lgLinkCount,
                                            ),
                                        )
                                    }

                                    if (lgOptions.isNotEmpty()) {
                                        selectableWeaponGroups.add(
                                            WeaponGroupOption(
                                                groupId = linkedGroup.id,
                                                groupName = link.name.ifEmpty { linkedGroup.name },
                                                options = lgOptions,
                                                selectedOptionId = null,
                                                groupMin = lgMin,
                                                groupMax = lgMax,
                                                flatten = linkedGroup.flatten == "true",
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
                                            type = SelectionOptionType.GROUP_OPTION,
                                            selectionEntry = se,
                                            selectionEntryGroup = ngg,
                                            isSelected = isSubSelected,
                                            costs = se.costs,
                                            profiles = se.profiles,
                                            rules = resolvedRulesFor(se, resources),
                                            currentSelections = subSelectionCount,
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
                                                type = SelectionOptionType.GROUP_OPTION,
                                                entryLink = ngl,
                                                selectionEntry = nglEntry,
                                                selectionEntryGroup = ngg,
                                                isSelected = isNglSelected,
                                                costs = nglEntry?.costs,
                                                profiles = nglEntry?.profiles,
                                                rules = nglEntry?.rules,
                                                maxSelections = nglMax,
                                                currentSelections = nglSelectionCount,
                                            ),
                                        )
                                    }
                                if (subOptions.isNotEmpty()) {
                                    selectableWeaponGroups.add(
                                        WeaponGroupOption(
                                            groupId = ngg.id,
                                            groupName = ngg.name,
                                            options = subOptions,
                                            selectedOptionId = null,
                                            groupMin = nggMin,
                                            groupMax = nggMax,
                                            flatten = ngg.flatten == "true",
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
                            selectionId = sel.id,
                            count = modelCountForGroup,
                            mandatoryWeapons = mandatoryWeapons,
                            selectableWeapons = selectableWeaponGroups,
                            name = entry.name,
                            minCount = modelMin,
                            maxCount = modelMax,
                            entryId = entry.id,
                        )
                    }

                // Create the container group
                val containerGroup =
                    SelectionGroup(
                        id = "__model_group_container_${entry.id}",
                        name = entry.name,
                        options = emptyList(),
                        modelGroupMin = min,
                        modelGroupMax = max,
                        isModelGroupContainer = true,
                        modelGroupSelections = modelGroupInfos,
                        modelGroupEntryId = entry.id,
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
                                        type = SelectionOptionType.GROUP_OPTION,
                                        selectionEntry = entry,
                                        isSelected = true,
                                        isRequired = true,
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

    // Resolved link max first, then its raw value, then the same for the target entry.
    private fun linkedWeaponMax(link: EntryLinkVO, target: SelectionEntryVO?, model: SelectionVO, force: ForceVO?, roster: RosterVO?): Int? {
        val linkMax = link.constraints?.find { it.type == "max" && it.scope == "parent" }
        val targetMax = target?.constraints?.find { it.type == "max" && it.scope == "parent" }
        
        // A raw value such as "2.0" becomes 2. A non-numeric value gives null and falls through to
        // the next source.
        return resolveConstraintMax(linkMax, target, link, model, force, roster)
            ?: linkMax?.value?.toDoubleOrNull()?.toInt()
            ?: resolveConstraintMax(targetMax, target, link, model, force, roster)
            ?: targetMax?.value?.toDoubleOrNull()?.toInt()
    }

    private fun linkedGroupLimit(type: String, group: SelectionEntryGroupVO, link: EntryLinkVO, model: SelectionVO, roster: RosterVO?, force: ForceVO?): Int? {
        // Only the first parent-scoped constraint of the given type is used. Without one the limit
        // is null.
        val groupConstraint = group.constraints?.find { it.type == type && it.scope == "parent" }
            ?: return null
        return constraintResolver.resolveGroupConstraintValue(groupConstraint, group, link, model, force, roster)
    }

    private fun linkedWeaponCount(link: EntryLinkVO, parentSelection: SelectionVO, parentListEntryId: String, parentIsModified: Boolean): Int {
        // A missing, non-numeric, zero or negative parent number counts as 1, so the division
        // below never divides by zero.
        val parentNumber = parentSelection.number.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val totalCount = linkedWeaponCountThroughLink(link, parentSelection, parentListEntryId)
        // Integer division truncates: 7 matching weapons across 3 models gives 2 per model.
        val count = totalCount / parentNumber
        
        if (count <= 0 && parentIsModified) {
             // Fall back to counting any child that targets the linked entry
             val totalForLink = parentSelection.selections?.filter { child ->
                 child.entryId.substringAfterLast("::") == link.targetId
             }?.sumOf { it.number.toIntOrNull() ?: 1 } ?: 0
             // A modified parent always reports at least 1, even when no child targets the linked
             // entry.
             return (totalForLink / parentNumber).coerceAtLeast(1)
        }
        return count
    }

    private fun linkedWeaponCountThroughLink(link: EntryLinkVO, parentSelection: SelectionVO, parentListEntryId: String): Int {
        val parentEntryId = "${link.id}::${link.targetId}"
        // A child with a non-numeric number counts as 1. A missing selections list gives 0.
        return parentSelection.selections?.filter { child ->
            child.entryId.endsWith(parentEntryId) ||
                child.entryId.endsWith(link.id) ||
                (child.entryId.substringAfterLast("::") == link.targetId &&
                    child.entryGroupId?.substringAfterLast("::") == parentListEntryId)
        }?.sumOf { it.number.toIntOrNull() ?: 1 } ?: 0
    }

    private fun isOptionVisible(entry: SelectionEntryVO?, link: EntryLinkVO?, roster: RosterVO?, parentSelection: SelectionVO, containingForce: ForceVO?): Boolean {
        return evaluateOptionVisibilityUseCase.execute(entry, link, rosterContext = roster, parentSelection = parentSelection, containingForce = containingForce)
    }

    private fun resolveConstraintMax(constraint: ConstraintVO?, entry: SelectionEntryVO?, link: EntryLinkVO?, model: SelectionVO, force: ForceVO?, roster: RosterVO?): Int? {
        // Null here lets the caller fall back to the raw constraint value.
        if (constraint == null || entry == null) return null
        // A missing roster is replaced with an empty RosterVO.
        return constraintResolver.resolveConstraintValueIfModified(constraint, entry, link, model, force, roster ?: com.selvivia.bsparse.vo.rosters.RosterVO(), listOf(model))?.toInt()
    }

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
                        val modelCount = modelSelection.number?.toIntOrNull()?.takeIf { it > 0 } ?: 1
                        val totalSels = entrySels.sumOf { it.number?.toIntOrNull() ?: 1 }
                        val sels = totalSels / modelCount

                        realOptions.add(
                            SelectionOption(
                                id = "${modelSelection.id}::${subGroup.id}::${entry.id}",
                                displayName = entry.name,
                                name = entry.name,
                                type = SelectionOptionType.GROUP_OPTION,
                                selectionEntry = entry,
                                selectionEntryGroup = subGroup,
                                isSelected = isSelected,
                                isRequired = false,
                                costs = entry.costs,
                                profiles = entry.profiles,
                                rules = entry.resolvedRulesFor(resources),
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

                        val modelCount = modelSelection.number?.toIntOrNull()?.takeIf { it > 0 } ?: 1
                        val totalSels = linkSels.sumOf { it.number?.toIntOrNull() ?: 1 }
                        val sels = totalSels / modelCount

                        // A non-empty link name overrides the target's name, and the link's costs
                        // override the target's costs. The option id is keyed by link.id here.
                        realOptions.add(
                            SelectionOption(
                                id = "${modelSelection.id}::${subGroup.id}::${link.id}",
                                displayName = if (link.name.isNullOrEmpty()) target.name else link.name,
                                name = if (link.name.isNullOrEmpty()) target.name else link.name,
                                type = SelectionOptionType.GROUP_OPTION,
                                entryLink = link,
                                selectionEntry = target,
                                selectionEntryGroup = subGroup,
                                isSelected = isSelected,
                                isRequired = false,
                                costs = link.costs ?: target.costs,
                                profiles = target.profiles,
                                rules = target.rules,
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
                                groupMin = subMin,
                                groupMax = subMax,
                                flatten = subGroup.flatten == "true"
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
                                name = entry.name,
                                type = SelectionOptionType.MANDATORY,
                                selectionEntry = entry,
                                isSelected = true,
                                isRequired = true,
                                costs = entry.costs,
                                profiles = entry.profiles,
                                rules = entry.resolvedRulesFor(resources))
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
                        val modelCount = modelSelection.number?.toIntOrNull()?.takeIf { it > 0 } ?: 1
                        val subtreeSels = modelSelection.selections?.filter { it.entryId.endsWith(entry.id!!) || it.name == entry.name } ?: emptyList()
                        val totalSels = subtreeSels.sumOf { it.number?.toIntOrNull() ?: 1 }
                        val sels = totalSels / modelCount

                        leafOptions.add(
                            SelectionOption(
                                id = "${modelSelection.id}::${subGroup.id}::${entry.id}",
                                displayName = entry.name,
                                name = entry.name,
                                type = SelectionOptionType.GROUP_OPTION,
                                selectionEntry = entry,
                                selectionEntryGroup = subGroup,
                                isSelected = sels > 0,
                                isRequired = false,
                                costs = entry.costs,
                                profiles = entry.profiles,
                                rules = entry.resolvedRulesFor(resources),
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
                            groupMin = 0,
                            groupMax = total,
                            flatten = subGroup.flatten == "true",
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
                                    name = if (entryLink.name.isNullOrEmpty()) target.name else entryLink.name,
                                    type = SelectionOptionType.MANDATORY,
                                    entryLink = entryLink,
                                    selectionEntry = target,
                                    isSelected = true,
                                    isRequired = true,
                                    costs = target.costs,
                                    profiles = target.profiles,
                                    rules = target.resolvedRulesFor(resources))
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
                        val modelCount = modelSelection.number?.toIntOrNull()?.takeIf { it > 0 } ?: 1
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
                                        name = entry.name,
                                        type = SelectionOptionType.GROUP_OPTION,
                                        selectionEntry = entry,
                                        selectionEntryGroup = linkedGroup,
                                        isSelected = sels > 0,
                                        isRequired = false,
                                        costs = entry.costs,
                                        profiles = entry.profiles,
                                        rules = entry.resolvedRulesFor(resources),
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
                                                    name = entry.name,
                                                    type = SelectionOptionType.GROUP_OPTION,
                                                    selectionEntry = entry,
                                                    selectionEntryGroup = innerGroup,
                                                    isSelected = sels > 0,
                                                    isRequired = false,
                                                    costs = entry.costs,
                                                    profiles = entry.profiles,
                                                    rules = entry.resolvedRulesFor(resources),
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
                                        name = if (innerLink.name.isNullOrEmpty()) (innerEntry?.name ?: "") else innerLink.name,
                                        type = SelectionOptionType.GROUP_OPTION,
                                        entryLink = innerLink,
                                        selectionEntry = innerEntry,
                                        selectionEntryGroup = linkedGroup,
                                        isSelected = sels > 0,
                                        isRequired = false,
                                        costs = innerEntry?.costs,
                                        profiles = innerEntry?.profiles,
                                        rules = innerEntry?.rules,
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
                                    groupMin = linkedGroupMin,
                                    groupMax = linkedGroupMax,
                                    flatten = linkedGroup.flatten == "true"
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

                    val modelCount = modelSelection.number?.toIntOrNull()?.takeIf { it > 0 } ?: 1
                    val weaponOpts = mutableListOf<SelectionOption>()

                    subSubGroup.selectionEntries?.forEach { entry ->
                        val max = entry.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }?.value?.toIntOrNull()
                        val totalSels = filteredModelSels.filter { sel -> sel.entryId.endsWith(entry.id!!) || sel.name == entry.name }.sumOf { it.number?.toIntOrNull() ?: 1 }
                        val sels = totalSels / modelCount

                        weaponOpts.add(
                            SelectionOption(
                                id = "${modelSelection.id}::${subSubGroup.id}::${entry.id}",
                                displayName = entry.name,
                                name = entry.name,
                                type = SelectionOptionType.GROUP_OPTION,
                                selectionEntry = entry,
                                selectionEntryGroup = subSubGroup,
                                isSelected = sels > 0,
                                isRequired = false,
                                costs = entry.costs,
                                profiles = entry.profiles,
                                rules = entry.resolvedRulesFor(resources),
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
                                name = if (link.name.isNullOrEmpty()) (targetEntry?.name ?: "") else link.name,
                                type = SelectionOptionType.GROUP_OPTION,
                                entryLink = link,
                                selectionEntry = targetEntry,
                                selectionEntryGroup = subSubGroup,
                                isSelected = sels > 0,
                                isRequired = false,
                                costs = targetEntry?.costs,
                                profiles = targetEntry?.profiles,
                                rules = targetEntry?.rules,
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
                                groupMin = subSubGroup.constraints?.firstOrNull { it.type == "min" && it.scope == "parent" }?.value?.toIntOrNull(),
                                groupMax = subSubGroupMax,
                                flatten = subSubGroup.flatten == "true",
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
                            containerCount = actualCurrentSelections,
                            containerMin = resolved(subGroup, modelSelection, containingForce, roster, "min"),
                            containerMax = resolved(subGroup, modelSelection, containingForce, roster, "max")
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
                            name = entryLink.name,
                            type = SelectionOptionType.MANDATORY,
                            entryLink = entryLink,
                            selectionEntry = target,
                            isSelected = true,
                            isRequired = true,
                            costs = entryLink.costs ?: target?.costs,
                            profiles = target?.profiles,
                            rules = target?.rules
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
                                    name = entryLink.name,
                                    type = SelectionOptionType.GROUP_OPTION,
                                    entryLink = entryLink,
                                    selectionEntry = target,
                                    isSelected = isSelected,
                                    isRequired = false,
                                    costs = entryLink.costs ?: target.costs,
                                    profiles = target.profiles,
                                    rules = target.rules
                                )
                            ),
                            selectedOptionId = if (isSelected) entryLink.targetId else null,
                            groupMin = null,
                            groupMax = resolvedMax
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
                                    name = entry.name,
                                    type = SelectionOptionType.GROUP_OPTION,
                                    selectionEntry = entry,
                                    selectionEntryGroup = linkedGroup,
                                    isSelected = isSelected,
                                    isRequired = false,
                                    costs = entry.costs,
                                    profiles = entry.profiles,
                                    rules = entry.resolvedRulesFor(resources)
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
                                                name = entry.name,
                                                type = SelectionOptionType.GROUP_OPTION,
                                                selectionEntry = entry,
                                                selectionEntryGroup = subGroup,
                                                isSelected = isSelected,
                                                isRequired = false,
                                                costs = entry.costs,
                                                profiles = entry.profiles,
                                                rules = entry.resolvedRulesFor(resources)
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
                                    name = if (innerLink.name.isNullOrEmpty()) (resolvedEntry?.name ?: "") else innerLink.name,
                                    type = SelectionOptionType.GROUP_OPTION,
                                    entryLink = innerLink,
                                    selectionEntry = resolvedEntry,
                                    selectionEntryGroup = linkedGroup,
                                    isSelected = isSelected,
                                    isRequired = false,
                                    costs = resolvedEntry?.costs,
                                    profiles = resolvedEntry?.profiles,
                                    rules = resolvedEntry?.rules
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
                                            name = entry.name,
                                            type = SelectionOptionType.GROUP_OPTION,
                                            selectionEntry = entry,
                                            selectionEntryGroup = subGroup,
                                            isSelected = isSelected,
                                            isRequired = false,
                                            costs = entry.costs,
                                            profiles = entry.profiles,
                                            rules = entry.resolvedRulesFor(resources))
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
                                groupMin = resolvedMinSel,
                                groupMax = resolvedMaxSel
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
                selectionId = modelSelection.id,
                count = currentVal,
                weaponSelections = weaponOptionsForModel,
                mandatoryWeapons = mandatoryForModel,
                selectableWeapons = selectableGroupsForModel,
                name = modelEntry.name
            )

            // One container is built per call. Its id is derived from the group id, and its model
            // data lives in allModelGroups, while options stays empty.
            val containerGroup = SelectionGroup(
                id = "__model_group_container_${group.id}",
                name = group.name,
                options = emptyList(),
                minCount = modelMinVal,
                maxCount = modelMaxVal,
                modelGroupSelections = listOf(modelInfo),
                modelGroupEntryId = modelEntry.id,
                modelGroupMin = modelMinVal,
                modelGroupMax = modelMaxVal,
                flatten = group.flatten == "true"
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
                        name = entry.name,
                        type = SelectionOptionType.GROUP_OPTION,
                        selectionEntry = entry,
                        selectionEntryGroup = nestedGroup,
                        isSelected = currentCount > 0,
                        isRequired = false,
                        costs = entry.costs,
                        profiles = entry.profiles,
                        rules = entry.rules,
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
                        options = nestedOptions,
                        constraints = nestedGroup.constraints,
                        minCount = nestedMin,
                        maxCount = nestedMax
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

    /**
     * ==========================================================================================
     *                        SELECTION GROUP EXTRACTOR
     * ==========================================================================================
     *
     * Extracts and standardizes configuration for visual SelectionEntryGroups.
     * ==========================================================================================
     */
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
                                displayName = link.name,
                                type = SelectionOptionType.MANDATORY,
                                entryLink = link,
                                selectionEntry = target,
                                isSelected = true,
                                isRequired = true,
                                costs = link.costs ?: target?.costs,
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
                                        displayName = we.name,

                                        type = SelectionOptionType.GROUP_OPTION,
                                        selectionEntry = we,
                                        selectionEntryGroup = child,
                                        isSelected = isSel, isRequired = false, costs = we.costs,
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
                                        displayName = wl.name,

                                        type = SelectionOptionType.GROUP_OPTION,
                                        entryLink = wl,
                                        selectionEntry = target,
                                        selectionEntryGroup = child,
                                        isSelected = isSel, isRequired = false, costs = wl.costs ?: target?.costs,
                                        profiles = target?.profiles,
                                        rules = target?.rules
                                    ))

                                    if (isSel) weaponOptions.add(wOptions.last())
                                }
                            }

                            // A group whose options are all hidden adds no WeaponGroupOption.
                            if (wOptions.isNotEmpty()) {
                                requiredGroups.add(WeaponGroupOption(
                                    groupId = child.id, groupName = child.name, options = wOptions,
                                    selectedOptionId = selectedEntryId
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
                        weaponSelections = weaponOptions,
                        mandatoryWeapons = mandatoryGroups,
                        name = entry.name,
                        minCount = if (isRepeatableIndividual) 1 else null,
                        maxCount = if (isRepeatableIndividual) perInstanceCap else null,
                        entryId = entry.id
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
                        options = emptyList(),
                        currentCount = modelGroupInfos.sumOf { it.count },
                        minCount = 0,
                        maxCount = instanceCap,
                        isModelGroupContainer = true,
                        modelGroupSelections = modelGroupInfos,
                        modelGroupEntryId = entry.id,
                    )
                } else {
                    // The count reported is min rather than the sum of instance numbers.
                    SelectionGroup(
                        id = "__model_group_container_${entry.id}",
                        name = entry.name,
                        options = emptyList(),
                        currentCount = min,
                        minCount = min,
                        maxCount = max,
                        isModelGroupContainer = true,
                        modelGroupSelections = modelGroupInfos,
                        modelGroupEntryId = entry.id,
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

    /**
     * Builds the display groups for a selection entry group that holds models under one entry. It
     * returns those groups together with every entry id they cover. It changes the passed selection in
     * place when the model's weapons are collective.
     */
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
                                displayName = mandatoryEntry.name,
                                type = SelectionOptionType.MANDATORY,
                                entryLink = null,
                                selectionEntry = mandatoryEntry,
                                selectionEntryGroup = null,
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
                                    displayName = entry.name,
                                    type = SelectionOptionType.GROUP_OPTION,
                                    entryLink = null,
                                    selectionEntry = entry,
                                    selectionEntryGroup = wargearContainer,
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
                                    displayName = wargearEntry.name,
                                    type = SelectionOptionType.MANDATORY,
                                    entryLink = null,
                                    selectionEntry = wargearEntry,
                                    selectionEntryGroup = null,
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
                                        displayName = link.name.ifEmpty { linkedEntry.name },
                                        type = SelectionOptionType.MANDATORY,
                                        entryLink = link,
                                        selectionEntry = linkedEntry,
                                        selectionEntryGroup = null,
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
                                        displayName = entry.name,
                                        type = SelectionOptionType.GROUP_OPTION,
                                        entryLink = null,
                                        selectionEntry = entry,
                                        selectionEntryGroup = linkedGroup,
                                        isSelected = isSelected,
                                        isRequired = false,
                                        costs = entry.costs,
                                        profiles = entry.profiles,
                                        rules = entry.resolvedRulesFor(resources),
                                        maxSelections = entryMax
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
                                        displayName = innerLink.name.ifEmpty { innerEntry?.name ?: "" },
                                        type = SelectionOptionType.GROUP_OPTION,
                                        entryLink = innerLink,
                                        selectionEntry = innerEntry,
                                        selectionEntryGroup = linkedGroup,
                                        isSelected = isSelected,
                                        isRequired = false,
                                        costs = innerEntry?.costs,
                                        profiles = innerEntry?.profiles,
                                        rules = innerEntry?.rules,
                                        maxSelections = entryMax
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
                                    displayName = entry.name,
                                    type = SelectionOptionType.GROUP_OPTION,
                                    entryLink = null,
                                    selectionEntry = entry,
                                    selectionEntryGroup = nestedGroup,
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
                                    displayName = link.name.ifEmpty { linkedEntry?.name ?: "" },
                                    type = SelectionOptionType.GROUP_OPTION,
                                    entryLink = link,
                                    selectionEntry = linkedEntry,
                                    selectionEntryGroup = nestedGroup,
                                    isSelected = isSelected,
                                    isRequired = false,
                                    costs = linkCosts,
                                    profiles = linkedEntry?.profiles,
                                    rules = linkedEntry?.rules,
                                    maxSelections = maxLimit,
                                    currentSelections = currentCount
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
                    selectionId = sel.id,
                    count = individualCount,
                    weaponSelections = legacyWeaponOptions,
                    mandatoryWeapons = mandatoryWeapons,
                    selectableWeapons = selectableWeaponGroups,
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
                    options = emptyList(),
                    currentCount = totalCount,
                    minCount = min,
                    maxCount = max,
                    isModelGroupContainer = true,
                    modelGroupSelections = modelGroupInfos,
                    modelGroupEntryId = modelEntry.id,
                    // Pass model constraints for consolidated models
                    modelGroupMin = min)
            } else {
                // Each model info contributes its own number. Two selections numbered 2 and 3 give
                // a container count of 5. Model constraints are fixed at 1 per selection here.
                containerGroup = SelectionGroup(
                    id = "__model_group_container_${group.id}",
                    name = modelEntry.name,
                    options = emptyList(),
                    currentCount = modelGroupInfos.sumOf { it.count },
                    minCount = min,
                    maxCount = max,
                    isModelGroupContainer = true,
                    modelGroupSelections = modelGroupInfos,
                    modelGroupEntryId = modelEntry.id,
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
                        displayName = variantEntry.name,
                        type = SelectionOptionType.GROUP_OPTION,
                        selectionEntry = variantEntry,
                        selectionEntryGroup = group,
                        isSelected = variantModelSelections.isNotEmpty(),
                        isRequired = false,
                        costs = variantEntry.costs,
                        profiles = variantEntry.profiles,
                        rules = variantEntry.rules,
                        maxSelections = variantMax,
                        currentSelections = variantModelSelections.size,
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
                        options = variantOptions,
                        constraints = group.constraints,
                        minCount = group.constraints?.firstOrNull { it.type == "min" }?.value?.toIntOrNull(),
                        maxCount = group.constraints?.firstOrNull { it.type == "max" }?.value?.toIntOrNull(),
                        nestedGroups = listOf(containerGroup),
                        currentCount = variantCurrentCount,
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

    /**
     * Turns a model's selection entry and its current roster selection into the option groups shown in
     * its card. Visibility is decided by EvaluateOptionVisibilityUseCase, and shared entries and
     * groups are resolved through resources.
     */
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
                        entry = sharedEntry,
                        link = entryLink,
                        group = null,
                        rosterContext = roster,
                        parentSelection = selection,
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
                                id = entryLink.targetId,
                                name = entryLink.name,
                                displayName = entryLink.name,
                                type = SelectionOptionType.ENTRY_LINK,
                                entryLink = entryLink,
                                selectionEntry = sharedEntry,
                                isSelected = true,
                                isRequired = true,
                                costs = entryLink.costs ?: sharedEntry.costs,
                                profiles = sharedEntry.profiles,
                                rules = resolvedRulesFor(sharedEntry, resources),
                                parentId = modelSelection.id,
                                maxSelections = finalMax,
                                currentSelections = currentAmount
                            ))
                        } else {
                            // Selection here uses an exact match on the id segment after the last
                            // "::", not the suffix-or-name match used for fixed entries.
                            optionsList.add(SelectionOption(
                                id = entryLink.targetId,
                                name = entryLink.name,
                                displayName = entryLink.name,
                                type = SelectionOptionType.ENTRY_LINK,
                                entryLink = entryLink,
                                selectionEntry = sharedEntry,
                                isSelected = selectedEntryIds.contains(entryLink.targetId),
                                isRequired = false,
                                costs = entryLink.costs ?: sharedEntry.costs,
                                parentId = modelSelection.id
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
                        entry = null,
                        link = entryLink,
                        group = sharedGroup,
                        rosterContext = roster,
                        parentSelection = modelSelection,
                        containingForce = containingForce
                    )
                    if (isGroupVisible) {
                        val activeOptions = extractOptionsFromGroup(
                            group = sharedGroup,
                            selectedIds = selectedEntryIds,
                            parentId = modelSelection.id,
                            parentSelection = modelSelection,
                            selection = selection,
                            roster = roster,
                            containingForce = containingForce
                        )
                        val nestedActiveGroups = buildModelNestedGroups(
                            parentGroup = sharedGroup,
                            modelSelection = modelSelection,
                            selectedIds = selectedEntryIds,
                            selection = selection,
                            roster = roster,
                            force = containingForce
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
                                id = "__model_${modelSelection.id}_group_${sharedGroup.id}",
                                name = sharedGroup.name,
                                isEnabled = true,
                                options = activeOptions,
                                currentCount = groupCurrentCount,
                                constraints = sharedGroup.constraints,
                                nestedGroups = nestedActiveGroups,
                                minCount = sharedGroup.constraints?.find { it.type == "min" }?.value?.toIntOrNull(),
                                maxCount = sharedGroup.constraints?.find { it.type == "max" }?.value?.toIntOrNull(),
                                flatten = sharedGroup.flatten == "true"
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
                entry = childEntry,
                link = null,
                group = null,
                rosterContext = roster,
                parentSelection = selection,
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
                    id = childEntry.id,
                    name = childEntry.name,
                    displayName = childEntry.name,
                    type = SelectionOptionType.DIRECT_ENTRY,
                    selectionEntry = childEntry,
                    isSelected = isSelected,
                    isRequired = false,
                    costs = childEntry.costs,
                    profiles = childEntry.profiles,
                    rules = resolvedRulesFor(childEntry, resources),
                    parentId = modelSelection.id,
                    maxSelections = max
                ))
            }
        }

        // From selectionEntryGroups nested directly inside this model entry.
        modelEntry.selectionEntryGroups?.forEach { nestedGroup ->
            // Skip groups hidden for this model
            val isGroupVisible = evaluateOptionVisibilityUseCase.execute(
                group = nestedGroup,
                rosterContext = roster,
                parentSelection = modelSelection,
                containingForce = containingForce
            )
            
            // Skips only this group and continues with the next one.
            if (!isGroupVisible) return@forEach

            val groupOptions = extractOptionsFromGroup(
                group = nestedGroup,
                selectedIds = selectedEntryIds,
                parentId = modelSelection.id,
                parentSelection = modelSelection,
                selection = selection,
                roster = roster,
                containingForce = containingForce
            )
            
            // Recurse into nested sub-groups
            val nestedSubGroups = buildModelNestedGroups(
                parentGroup = nestedGroup,
                modelSelection = modelSelection,
                selectedIds = selectedEntryIds,
                selection = selection,
                roster = roster,
                force = containingForce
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
                    id = "__model_${modelSelection.id}_group_${nestedGroup.id}",
                    name = nestedGroup.name,
                    isEnabled = true,
                    options = groupOptions,
                    currentCount = groupCurrentCount,
                    constraints = nestedGroup.constraints,
                    nestedGroups = nestedSubGroups,
                    minCount = groupMin,
                    maxCount = groupMax,
                    flatten = nestedGroup.flatten == "true"
                ))
            }
        }

        // Package all options into a single synthetic "equipment" group shown in the model card
        if (optionsList.isNotEmpty()) {
            // Inserted at index 0 so the equipment group precedes every entry-group card, and only
            // when at least one option exists. The empty name and the "_equipment" id suffix mark
            // it as synthetic.
            result.add(0, SelectionGroup(
                id = "__model_${modelSelection.id}_equipment",
                name = "",
                isEnabled = false,
                options = optionsList,
                nestedGroups = emptyList()
            ))
        }
        return result
    }

    /**
     * Extracts selection options from a group
     *
     * @param group The group to extract options from
     * @param selectedIds Set of currently selected IDs
     * @param parentId ID of parent entity
     * @param parentSelection Optional parent selection
     * @param selection Current selection context
     * @param roster Current roster
     * @param containingForce Force containing this selection
     * @return List of visible options
     */
    fun extractOptionsFromGroup(
        group: SelectionEntryGroupVO,
        selectedIds: Set<String>,
        parentId: String,
        parentSelection: SelectionVO?,
        selection: SelectionVO,
        roster: RosterVO?,
        containingForce: ForceVO?
    ): List<SelectionOption> {
        // Direct entries are added before linked entries, so the result keeps that order.
        val options = mutableListOf<SelectionOption>()

        // Extract from selection entries
        group.selectionEntries?.forEach { entry ->
            val minConstraint = entry.constraints?.find {
                it.type == "min" && it.scope == "parent"
            }
            // A missing or non-numeric parent-scoped min counts as 0, so the entry is not
            // required.
            val min = minConstraint?.value?.toIntOrNull() ?: 0
            val isRequired = min > 0

            ForcesLog.d("  [extractOptionsFromGroup] Processing entry: '${entry.name}'")
            ForcesLog.d("    type: ${entry.type}")
            ForcesLog.d("    constraints: ${entry.constraints?.size ?: 0}")
            entry.constraints?.forEach { c ->
                ForcesLog.d("      - ${c.type}=${c.value}, scope=${c.scope}")
            }
            ForcesLog.d("    min=$min, isRequired=$isRequired")

            // CHECK CONDITIONAL VISIBILITY
            val isVisible = isOptionVisible(entry, null, roster, selection, containingForce)
            if (!isVisible) {
                ForcesLog.d("    ✗ Skipped (not visible)")
                return@forEach
            }

            // Get max constraint even if not required
            val maxConstraint = entry.constraints?.find {
                it.type == "max" && it.scope == "parent"
            }
            // Falls back to the raw numeric value when the constraint cannot be resolved. A null
            // max means no limit is passed on.
            val max = resolveConstraintMax(maxConstraint, entry, null, selection, containingForce, roster) ?: maxConstraint?.value?.toIntOrNull()

            // Calculate current count based on selections
            val modelCount = parentSelection?.number?.toIntOrNull()?.takeIf { it > 0 } ?: 1
            // Counts child selections of this entry under the parent, summed by their number
            // (unparseable counts as 1), then divided by the parent's model count with integer
            // division. For example, a parent of 5 models with children totalling 10 gives 2,
            // while a total of 3 gives 0.
            val currentCount = (parentSelection?.selections?.filter {
                it.entryId.endsWith(entry.id)
            }?.sumOf { it.number.toIntOrNull() ?: 1 } ?: 0) / modelCount

            options.add(
                SelectionOption(
                    id = entry.id,
                    name = entry.name,
                    displayName = entry.name,
                    type = SelectionOptionType.GROUP_OPTION,
                    selectionEntry = entry,
                    selectionEntryGroup = group,
                    isSelected = selectedIds.contains(entry.id) || (parentSelection!=null && currentCount>0),
                    isRequired = isRequired,
                    costs = entry.costs,
                    profiles = entry.profiles,
                    rules = resolvedRulesFor(entry, resources),
                    parentId = parentId,
                    maxSelections = max,
                    currentSelections = if(parentSelection!=null) currentCount else null
                )
            )
            ForcesLog.d("    ✓ Added to options (visible, max=$max, current=$currentCount)")
        }

        // Extract from entry links
        group.entryLinks?.forEach { link ->
            if (link.type == "selectionEntry") {
                // Links whose target is not among the shared selection entries produce no option.
                val linkedEntry = resources.sharedSelectionEntries[link.targetId]
                if (linkedEntry != null) {
                    // Check if the linked entry is required (check both link and entry for constraints)
                    val minFromLink = link.constraints?.find { it.type == "min" }?.value?.toIntOrNull() ?: 0
                    val minFromEntry = linkedEntry.constraints?.find {
                        it.type == "min" && it.scope == "parent"
                    }?.value?.toIntOrNull() ?: 0
                    // A positive min on the link overrides the entry's min. The link's min is not
                    // filtered by scope, unlike the entry's.
                    val min = if (minFromLink > 0) minFromLink else minFromEntry
                    val isRequired = min > 0

                    ForcesLog.d("  [extractOptionsFromGroup] Processing entryLink: '${link.name}'")
                    ForcesLog.d("    linkedEntry: ${linkedEntry.name}, type: ${linkedEntry.type}")
                    ForcesLog.d("    link constraints: ${link.constraints?.size ?: 0}")
                    link.constraints?.forEach { c ->
                        ForcesLog.d("      - ${c.type}=${c.value}, scope=${c.scope}")
                    }
                    ForcesLog.d("    entry constraints: ${linkedEntry.constraints?.size ?: 0}")
                    linkedEntry.constraints?.forEach { c ->
                        ForcesLog.d("      - ${c.type}=${c.value}, scope=${c.scope}")
                    }
                    ForcesLog.d("    minFromLink=$minFromLink, minFromEntry=$minFromEntry, isRequired=$isRequired")

                    // CHECK CONDITIONAL VISIBILITY
                    val isVisible = isOptionVisible(linkedEntry, link, roster, selection, containingForce)
                    if (!isVisible) {
                        ForcesLog.d("    ✗ Skipped (not visible)")
                        return@forEach
                    }

                    // The max may be set on the link or on the linked entry; the link's max wins
                    val linkMaxConstraint = link.constraints?.find { it.type == "max" && it.scope == "parent" }
                    val linkMax = resolveConstraintMax(linkMaxConstraint, linkedEntry, link, selection, containingForce, roster) ?: linkMaxConstraint?.value?.toIntOrNull()

                    val entryMaxConstraint = linkedEntry.constraints?.find { it.type == "max" && it.scope == "parent" }
                    val entryMax = resolveConstraintMax(entryMaxConstraint, linkedEntry, link, selection, containingForce, roster) ?: entryMaxConstraint?.value?.toIntOrNull()

                    val max = linkMax ?: entryMax

                    // Calculate current count based on selections
                    val modelCount = parentSelection?.number?.toIntOrNull()?.takeIf { it > 0 } ?: 1
                    val suffix = "${link.id}::${link.targetId}"
                    // Matches either the full "linkId::targetId" suffix or an id that ends with
                    // just the link id, so both forms of child entryId are counted.
                    val currentCount = (parentSelection?.selections?.filter {
                        it.entryId.endsWith(suffix) || it.entryId.endsWith(link.id)
                    }?.sumOf { it.number.toIntOrNull() ?: 1 } ?: 0) / modelCount

                    options.add(
                        SelectionOption(
                            id = suffix,
                            name = link.name,
                            displayName = link.name,
                            type = SelectionOptionType.GROUP_OPTION,
                            entryLink = link,
                            selectionEntry = linkedEntry,
                            selectionEntryGroup = group,
                            isSelected = if(parentSelection!=null) currentCount>0 else selectedIds.contains(link.targetId),
                            isRequired = isRequired,
                            costs = link.costs ?: linkedEntry.costs,
                            profiles = linkedEntry.profiles,
                            rules = resolvedRulesFor(linkedEntry, resources),
                            parentId = parentId,
                            maxSelections = max,
                            currentSelections = if(parentSelection!=null) currentCount else null
                        )
                    )
                    ForcesLog.d("    ✓ Added to options (visible, max=$max, current=$currentCount)")
                }
            }
        }

        return options
    }

    /**
     * Extracts grouped and ungrouped selection options from a selection entry.
     * Handles mandatory model groups, collective model groups, model group containers,
     * nested group hierarchies, upgrade containers, and standalone groups.
     */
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
                                flatten = nestedGroup.flatten == "true"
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
                                flatten = parentGroup.flatten == "true"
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
            if (entryGroup.selectionEntryGroups.isNullOrEmpty() || !entryGroup.anyFlattened() ||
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
            val promoted = groupOptions.limited(maxVal, null).toMutableList()
            // The linked group's own ID is filtered so its options are not built again as a
            // regular group.
            nestedGroupIds.add(entryGroup.id)
            promoted.forEach { processedOptionIds.add(it.id) }

            // Flattened wrapper groups are replaced by their own nested groups
            val nested = entryGroup.collect(
                nestedGroupIds, linkScopeVisible, roster, selection, containingForce, availableOptions,
                promoted, processedOptionIds, maxVal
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
                    addDeepNestedIds(nestedGroupIds, this, nestedGroup)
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
                        addDeepNestedIds(nestedGroupIds, this, targetGroup)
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
                            isEnabled = option.isSelected,
                            totalCost = baseCost,
                            isToggleGroup = true,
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
                                        isEnabled = false,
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
                                isEnabled = option.isSelected,
                                totalCost = baseCost,
                                isToggleGroup = true,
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
                            val modelCount = selectedModel?.number?.toIntOrNull()?.takeIf { it > 0 } ?: 1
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

                                val modelCount = childModel?.number?.toIntOrNull()?.takeIf { it > 0 } ?: 1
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
                        showAggregatedCount = maxCount != null))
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
            groups.map { withNestedContainers(selection, selectedEntryIds, roster, containingForce, groups.map { g -> g.id }.toSet(), it) },
            ungroupedOptions
        )
    }

    /**
     * Builds CHILD_SELECTION options for a container option's nested selection entries and then
     * its entry links, in that order. Returns an empty list when the container has no selection
     * entry.
     */
    private fun getNestedSelectionsAsOptions(
        containerOption: SelectionOption,
        selection: SelectionVO
    ): List<SelectionOption> {
        val entry = containerOption.selectionEntry ?: return emptyList()
        val nestedOptions = mutableListOf<SelectionOption>()

        // Add nested selectionEntries
        for (nestedEntry in entry.selectionEntries.orEmpty()) {
            // Skips an entry that refers back to the container, so the container is never listed
            // as its own child.
            if (nestedEntry.id == containerOption.id) continue
            
            // Extract parent-scoped min/max constraints
            val minConstraint = nestedEntry.constraints?.firstOrNull { 
                it.type == "min" && it.scope == "parent"
            }
            val maxConstraint = nestedEntry.constraints?.firstOrNull { 
                it.type == "max" && it.scope == "parent"
            }
            
            // A missing or non-integer constraint value counts as 0. A max of 0 is later treated
            // as no limit (maxAmount null).
            val min = minConstraint?.value?.toIntOrNull() ?: 0
            val max = maxConstraint?.value?.toIntOrNull() ?: 0
            
            ForcesLog.d("  [getNestedSelectionsAsOptions] Processing nested entry: '${nestedEntry.name}'")
            ForcesLog.d("    type: ${nestedEntry.type}")
            ForcesLog.d("    constraints: ${nestedEntry.constraints?.size ?: 0}")
            nestedEntry.constraints?.forEach { c ->
                ForcesLog.d("      - ${c.type}=${c.value}, scope=${c.scope}")
            }
            ForcesLog.d("    min=$min, max=$max, isRequired=${min > 0}")
            
            // Navigate to the specific container child (by containerOption.id). Model-type entries
            // are counted by entryId or name among the container's children; other entries use the
            // first matching selection, in the container or else in the parent selection.
            val containerSelection = selection.selections.orEmpty()
                .find { it.entryId.endsWith(containerOption.id) }
            // Model entries count matching child selections, one per model instance. Other entries
            // read the amount from a single matching selection.
            val currentCount = if (nestedEntry.type == "model") {
                containerSelection?.selections.orEmpty().count { sel ->
                    sel.entryId.endsWith(nestedEntry.id) || sel.name == nestedEntry.name
                }
            } else {
                val matchingSel = containerSelection?.selections.orEmpty().find { sel ->
                    nestedSelectionMatches(containerOption, nestedEntry, sel)
                } ?: selection.selections.orEmpty().find { sel ->
                    nestedSelectionMatches(containerOption, nestedEntry, sel)
                }
                // A matched selection counts as its number field, or 1 if that isn't an integer.
                // With no match, a mandatory entry (min > 0) uses its effective default amount and
                // an optional one counts 0.
                matchingSel
                    ?.let { it.number.toIntOrNull() ?: 1 }
                    ?: if (min > 0) {
                        // Mandatory entry without a selection in the local tree: use its effective default amount.
                        computeEffectiveDefaultAmount(nestedEntry, selection, min)
                    } else 0
            }
            ForcesLog.d("    currentCount=$currentCount, container has ${containerSelection?.selections?.size ?: 0} children")
            containerSelection?.selections?.forEach { sel ->
                ForcesLog.d("      - ${sel.name} (has ${sel.selections?.size ?: 0} weapons)")
            }
            // A mandatory entry with no selection can still count as already selected here,
            // because its default amount fills currentCount.
            val isAlreadySelected = currentCount > 0
            val isRequired = min > 0

            // For model-type children with a fixed count (min == max > 0), expose the weapons of
            // the first model instance as a sub-group.
            val modelNestedGroups: List<SelectionGroup> =
                if (nestedEntry.type == "model" && min > 0 && min == max) {
                    // Only the first matching model instance supplies the weapon list.
                    val firstModelInstance = containerSelection?.selections.orEmpty().firstOrNull { sel ->
                        sel.entryId.endsWith(nestedEntry.id) || sel.name == nestedEntry.name
                    }
                    if (firstModelInstance != null && firstModelInstance.selections.orEmpty().isNotEmpty()) {
                        // The shared entry is looked up by the last "::" segment of the entryId,
                        // so "a::b::w1" looks up "w1". Weapons with no shared entry are dropped.
                        val weaponOptions = firstModelInstance.selections.orEmpty().mapNotNull { s ->
                            val entryIdPart = s.entryId.substringAfterLast("::")
                            val weaponEntry = resources.sharedSelectionEntries[entryIdPart]
                            if (weaponEntry != null) {
                                SelectionOption(
                                    id = s.entryId,
                                    name = s.name,
                                    displayName = s.name,
                                    type = SelectionOptionType.GROUP_OPTION,
                                    selectionEntry = weaponEntry,
                                    isSelected = true,
                                    isRequired = true,
                                    costs = weaponEntry.costs,
                                    profiles = weaponEntry.profiles,
                                    rules = weaponEntry.resolvedRulesFor(resources),
                                )
                            } else null
                        }
                        // The sub-group is emitted only when at least one weapon resolved.
                        if (weaponOptions.isNotEmpty()) {
                            listOf(
                                SelectionGroup(
                                    id = "__model_weapons_${nestedEntry.id}",
                                    name = nestedEntry.name,
                                    isCollapsible = true,
                                    options = weaponOptions,
                                )
                            )
                        } else emptyList()
                    } else emptyList()
                } else emptyList()

            // The option id joins the container and entry ids, e.g. "c1" and "n2" give "c1::n2".
            nestedOptions.add(
                SelectionOption(
                    id = "${containerOption.id}::${nestedEntry.id}",
                    name = nestedEntry.name,
                    displayName = nestedEntry.name,
                    type = SelectionOptionType.CHILD_SELECTION,
                    selectionEntry = nestedEntry,
                    isSelected = isAlreadySelected,
                    isRequired = isRequired,
                    costs = nestedEntry.costs,
                    profiles = nestedEntry.profiles,
                    rules = nestedEntry.rules,
                    parentId = containerOption.id,
                    maxSelections = if (max > 0) max else null,
                    currentSelections = currentCount,
                    nestedGroups = modelNestedGroups,
                )
            )
        }
        
        // Add nested entryLinks (checks sharedSelectionEntries)
        for (link in entry.entryLinks.orEmpty()) {
            // Only links to selection entries
            if (link.type != "selectionEntry") continue
            
            // Links whose target isn't among the shared selection entries are dropped. Their
            // selected state is checked against the parent selection's children, not the container
            // child, by exact composite id or by a containing id that ends in the target id.
            val linkedEntry = resources.sharedSelectionEntries[link.targetId] ?: continue
            
            // Check if this nested entry is already selected
            val isAlreadySelected = selection.selections.orEmpty().any { sel ->
                sel.entryId == "${containerOption.id}::${link.targetId}" ||
                (sel.entryId.contains(containerOption.id) && sel.entryId.endsWith(link.targetId))
            }
            
            // Required when the link has a min constraint, or else the entry has a parent-scoped one
            val minFromLink = link.constraints?.firstOrNull { it.type == "min" }?.value?.toIntOrNull() ?: 0
            val minFromEntry = linkedEntry.constraints?.firstOrNull { 
                it.type == "min" && it.scope == "parent"
            }?.value?.toIntOrNull() ?: 0
            // A positive link min, whatever its scope, takes precedence over the entry's
            // parent-scoped min. For example, link min 0 with entry min 2 gives min 2, and link
            // min 1 with entry min 2 gives min 1.
            val min = if (minFromLink > 0) minFromLink else minFromEntry
            val isRequired = min > 0
            
            // Enhanced logging for debugging
            ForcesLog.d("  [getNestedSelectionsAsOptions] Processing nested entryLink: '${link.name}'")
            ForcesLog.d("    linkedEntry: ${linkedEntry.name}, type: ${linkedEntry.type}")
            ForcesLog.d("    link constraints: ${link.constraints?.size ?: 0}")
            link.constraints?.forEach { c ->
                ForcesLog.d("      - ${c.type}=${c.value}, scope=${c.scope}")
            }
            ForcesLog.d("    entry constraints: ${linkedEntry.constraints?.size ?: 0}")
            linkedEntry.constraints?.forEach { c ->
                ForcesLog.d("      - ${c.type}=${c.value}, scope=${c.scope}")
            }
            ForcesLog.d("    minFromLink=$minFromLink, minFromEntry=$minFromEntry, isRequired=$isRequired")
            
            nestedOptions.add(
                SelectionOption(
                    id = "${containerOption.id}::${link.targetId}",
                    name = link.name,
                    displayName = link.name,
                    type = SelectionOptionType.CHILD_SELECTION,
                    entryLink = link,
                    selectionEntry = linkedEntry,
                    isSelected = isAlreadySelected,
                    isRequired = isRequired,
                    costs = linkedEntry.costs,
                    profiles = linkedEntry.profiles,
                    rules = linkedEntry.resolvedRulesFor(resources),
                    parentId = containerOption.id
                )
            )
        }
        
        return nestedOptions
    }

    private fun computeEffectiveDefaultAmount(
        entry: SelectionEntryVO,
        parentSelection: SelectionVO,
        min: Int
    ): Int {
        // Only the text before the first comma counts, so "2,1" gives 2; a missing or non-numeric
        // value gives 0.
        var effective = entry.defaultAmount
            ?.substringBefore(",")
            ?.trim()
            ?.toIntOrNull()
            ?: 0

        // Modifiers run in order, so when several matching "set" modifiers pass, the last one
        // wins.
        entry.modifiers?.forEach { mod ->
            if (mod.field == "defaultAmount" && mod.type == "set") {
                val conditions = mod.conditions
                // A "set" modifier with no conditions is ignored, not applied unconditionally.
                if (!conditions.isNullOrEmpty()) {
                    val allMatch = conditions.all { condition ->
                        evaluateDefaultAmountCondition(condition, parentSelection)
                    }
                    if (allMatch) {
                        // A non-numeric modifier value leaves the current amount unchanged.
                        mod.value.toIntOrNull()?.let { effective = it }
                    }
                }
            }
        }

        // Never below min: a default of 0 with min 2 gives 2.
        return maxOf(effective, min)
    }

    private fun evaluateDefaultAmountCondition(
        condition: ConditionVO,
        parentSelection: SelectionVO
    ): Boolean {
        val childId = condition.childId
        // A child counts if its entryId ends with the condition's childId, contains "::childId",
        // or its id equals childId.
        val count = parentSelection.selections?.count { sel ->
            sel.entryId.endsWith(childId) ||
                    sel.entryId.contains("::$childId") ||
                    sel.id == childId
        } ?: 0
        // A missing or non-numeric threshold falls back to 1.
        val threshold = condition.value.toIntOrNull() ?: 1
        // Unrecognised condition types pass when at least one matching child exists.
        return when (condition.type) {
            "lessThanOrEqual" -> count <= threshold
            "equalTo"         -> count == threshold
            "atLeast",
            "greaterThanOrEqual" -> count >= threshold
            "notInstanceOf"   -> count == 0
            "instanceOf"      -> count > 0
            "greaterThan"     -> count > threshold
            "lessThan"        -> count < threshold
            else              -> count >= 1
        }
    }

    /**
     * Returns null unless the group has a max constraint with includeChildSelections "true";
     * callers then use regular group logic. Recurses into nested groups, so each level is checked
     * the same way.
     */
    private fun buildNestedGroupHierarchy(
        parentGroup: SelectionEntryGroupVO,
        selectedIds: Set<String>,
        selection: SelectionVO,
        roster: RosterVO?,
        containingForce: ForceVO?
    ): SelectionGroup? {
        ForcesLog.d("  [buildNestedGroupHierarchy] Processing group: ${parentGroup.name}")
        
        // Check if this group has a top-level max with includeChildSelections constraint
        val maxConstraint = parentGroup.constraints?.firstOrNull { 
            it.type == "max" && it.includeChildSelections.lowercase() == "true" 
        }

        val hasNestedGroups = !parentGroup.selectionEntryGroups.isNullOrEmpty()
        ForcesLog.d("    maxConstraint with includeChildSelections: ${maxConstraint != null}")
        ForcesLog.d("    hasNestedGroups: $hasNestedGroups")
        
        // If no max constraint with includeChildSelections exists, skip hierarchy building
        if (maxConstraint == null) {
            ForcesLog.d("    → No includeChildSelections constraint, skipping nested hierarchy (will use regular group logic)")
            return null
        }
        
        // Collect all nested groups (both direct selectionEntryGroups AND those via entryLinks pointing to shared groups)
        val allNestedGroups = mutableListOf<SelectionEntryGroupVO>()
        parentGroup.selectionEntryGroups?.let { allNestedGroups.addAll(it) }

        // Also resolve entryLinks that point to shared selectionEntryGroups in the catalog.
        // Filter hidden groups via evaluateOptionVisibilityUseCase.
        parentGroup.entryLinks?.forEach { link ->
            if (link.type == "selectionEntryGroup") {
                // Links whose targetId is not among the shared groups are silently dropped.
                val linkedGroup = resources.sharedSelectionEntryGroups[link.targetId]
                if (linkedGroup != null) {
                    val isVisible = evaluateOptionVisibilityUseCase.execute(
                        entry = null,
                        link = link,
                        group = linkedGroup,
                        rosterContext = roster,
                        parentSelection = selection,
                        containingForce = containingForce
                    )
                    if (isVisible) {
                        ForcesLog.d("    → Resolved entryLink to group: ${linkedGroup.name} (visible)")
                        // Only the linked group's own nested groups are added, not the linked
                        // group itself or its direct entries.
                        linkedGroup.selectionEntryGroups?.let { allNestedGroups.addAll(it) }
                    } else {
                        ForcesLog.d("    → Resolved entryLink to group: ${linkedGroup.name} (hidden, skipping)")
                    }
                }
            }
        }

        // Build nested groups recursively (with max scoping)
        val nestedGroups = allNestedGroups.mapNotNull { nestedGroup ->
            ForcesLog.d("    → Processing nested group: ${nestedGroup.name}")
            
            // Check if nested group also has nested structure (recursive)
            val nestedHierarchy = buildNestedGroupHierarchy(nestedGroup, selectedIds, selection, roster, containingForce)
            if (nestedHierarchy != null) {
                ForcesLog.d("      → Nested group has its own hierarchy, using recursive structure")
                nestedHierarchy
            } else {
                val nestedOptions = mutableListOf<SelectionOption>()
                // parentGroup's name is passed through, so nested options carry the enclosing
                // group's name.
                processSelectionEntryGroup(nestedGroup, nestedOptions, selectedIds, parentGroup.name, selection = selection, roster = roster, containingForce = containingForce)

                if (nestedOptions.isEmpty()) {
                    ForcesLog.d("      → No options, skipping")
                    null
                } else {
                    ForcesLog.d("      → Created ${nestedOptions.size} options")
                    
                    // Options without their own max default to a single selection;
                    // max scoping is handled at parent level via includeChildSelections="true"
                    SelectionGroup(
                        id = nestedGroup.id,
                        name = nestedGroup.name,
                        options = nestedOptions.map { option -> option.copy(maxSelections = option.maxSelections ?: 1) },
                        constraints = nestedGroup.constraints,
                        flatten = nestedGroup.flatten == "true"
                    )
                }
            }
        }

        // Also pick up direct child entries of this group as options.
        // processSelectionEntryGroup also walks nested groups, so the result is filtered below.
        val ownOptionsRaw = mutableListOf<SelectionOption>()
        processSelectionEntryGroup(
            group = parentGroup,
            options = ownOptionsRaw,
            selectedIds = selectedIds,
            selection = selection,
            roster = roster,
            containingForce = containingForce,
        )
        // Keep only direct-child entries (not from nested groups)
        val ownOptions = ownOptionsRaw.filter {
            // Entries from nested groups are dropped here because they are already in
            // nestedGroups.
            it.selectionEntryGroup?.id == parentGroup.id
        }

        // Don't create group if both nested groups and own options are empty
        if (nestedGroups.isEmpty() && ownOptions.isEmpty()) {
            ForcesLog.d("    → No valid nested groups or direct entries created, skipping")
            return null
        }
        
        // Counts from every nested group plus the parent's own entries: 2 in one child group, 1 in
        // another and 1 direct gives 4.
        val totalSelections = nestedGroups.sumOf { realCount(selection, it.id) } + realCount(selection, parentGroup.id)
        ForcesLog.d("    → Created ${nestedGroups.size} nested groups (+${ownOptions.size} direct entries) with $totalSelections total selections")

        return SelectionGroup(
            id = parentGroup.id,
            name = parentGroup.name, // Treat as having top-level max
            options = ownOptions,
            constraints = parentGroup.constraints,
            nestedGroups = nestedGroups,
            currentCount = totalSelections,
            includeChildSelectionsInCount = maxConstraint.includeChildSelections.lowercase() == "true",
            flatten = parentGroup.flatten == "true",
            maxCount = maxConstraint.value.toIntOrNull(),
        )
    }

    /**
     * True when the entry has child selectionEntries or any entryLink of type "selectionEntry"; an
     * option without an entry is never a container.
     */
    private fun hasNestedSelections(option: SelectionOption): Boolean {
        val entry = option.selectionEntry ?: return false
        // Check selectionEntries (standard) or entryLinks to entries (links from auxiliary)
        val hasNested = entry.selectionEntries.isNullOrEmpty().let {
            if (it) false // null or empty, check entryLinks
            else true
        } || entry.entryLinks.isNullOrEmpty().let {
            if (it) false // empty, stop here
            else entry.entryLinks.orEmpty().any { it.type == "selectionEntry" }
        }
        if (hasNested) {
            // Squad-upgrade guard: upgrade entries with fixed-count models
            // are not treated as containers.
            if (entry.type == "upgrade") {
                // Only direct selectionEntries are checked; models reached through entryLinks
                // don't count.
                val hasFixedCountModels = entry.selectionEntries?.any { child ->
                    val min = child.constraints?.firstOrNull { it.type == "min" && it.scope == "parent" }?.value?.toIntOrNull() ?: 0
                    val max = child.constraints?.firstOrNull { it.type == "max" && it.scope == "parent" }?.value?.toIntOrNull() ?: 0
                    // A model child with a parent-scoped min equal to its max, both above 0 (e.g.
                    // exactly 5), marks a fixed-size squad; a missing constraint reads as 0.
                    child.type == "model" && min > 0 && min == max
                } == true
                if (hasFixedCountModels) {
                    ForcesLog.d("  [hasNestedSelections] '${entry.name}' is a squad upgrade (has fixed-count models) - NOT a container")
                    return false
                }
            }
        }
        return hasNested
    }

    private fun linkedGroupSubGroups(
        option: SelectionOption,
        selection: SelectionVO,
        selectedIds: Set<String>,
        roster: RosterVO?,
        containingForce: ForceVO?,
        addedGroupIds: MutableSet<String>,
    ): List<SelectionGroup> {
        val entry = option.selectionEntry ?: return emptyList()
        // Picks the child selection whose entryId ends with the option id, so a prefixed id still
        // matches; null when none does.
        val upgradeSelection = selection.selections?.find {
            it.entryId.endsWith(option.id)
        }
        val subGroups = mutableListOf<SelectionGroup>()

        // Sub-groups come out in this order: linked shared groups, then the entry's own groups,
        // then the link's extra groups.
        entry.entryLinks
            ?.filter { it.type == "selectionEntryGroup" }
            ?.forEach { link ->
                val linkedGroup = resources.sharedSelectionEntryGroups[link.targetId] ?: return@forEach
                addSubGroup(
                    roster,
                    upgradeSelection,
                    selection,
                    containingForce,
                    selectedIds,
                    option,
                    subGroups,
                    addedGroupIds,
                    asLinkedGroup(linkedGroup, link),
                    link,
                    link.name
                )
            }

        entry.selectionEntryGroups?.forEach { group ->
            addSubGroup(
                roster,
                upgradeSelection,
                selection,
                containingForce,
                selectedIds,
                option,
                subGroups,
                addedGroupIds,
                group,
                null,
                group.name
            )
        }

        // Groups the link carries are added only when the entry lacks a group with the same id, so
        // a group is never listed twice.
        option.entryLink?.selectionEntryGroups
            ?.filter { linkGroup -> entry.selectionEntryGroups.orEmpty().none { it.id == linkGroup.id } }
            ?.forEach { group ->
                addSubGroup(
                    roster,
                    upgradeSelection,
                    selection,
                    containingForce,
                    selectedIds,
                    option,
                    subGroups,
                    addedGroupIds,
                    group,
                    null,
                    group.name
                )
            }

        return subGroups
    }

    /**
     * True only for an upgrade that reaches its choices solely through groups, with no direct
     * entry links or inline entries.
     */
    private fun isUpgradeWithGroupLinks(option: SelectionOption): Boolean {
        val entry = option.selectionEntry ?: return false
        if (entry.type != "upgrade") return false
        val groupLinks = entry.entryLinks?.count { it.type == "selectionEntryGroup" } ?: 0
        val inlineGroups =
            (entry.selectionEntryGroups?.size ?: 0) +
                (option.entryLink?.selectionEntryGroups?.size ?: 0)
        if (groupLinks == 0 && inlineGroups == 0) return false
        val directLinks = entry.entryLinks?.count { it.type == "selectionEntry" } ?: 0
        val inlineEntries = entry.selectionEntries?.size ?: 0
        return directLinks == 0 && inlineEntries == 0
    }

    private fun isCollapsibleGroupStructure(
        groupOptions: List<SelectionOption>,
        groupId: String? = null
    ): Boolean {
        if (groupOptions.isEmpty()) return false

        val firstOption = groupOptions.firstOrNull()

        // The first option alone decides here; the max must be the exact text "1.0" with parent
        // scope.
        firstOption?.selectionEntry?.let { entry ->
            if (
                (entry.selectionEntries.orEmpty().isNotEmpty() || entry.selectionEntryGroups.orEmpty().isNotEmpty())
                && entry.constraints?.any { it.type == "max" && it.value == "1.0" && it.scope == "parent" } == true
                && entry.type == "upgrade"
            ) {
                return true
            }
        }

        // A collective or parent-capped group collapses only with more than two options.
        firstOption?.selectionEntryGroup?.let { group ->
            if ((group.collective == "true" || group.constraints?.any { it.type == "max" && it.scope == "parent" } == true) && groupOptions.size > 2) {
                return true
            }
        }

        // With more than three options, collapse when every option is optional, not required, and
        // limited to one pick.
        if (groupOptions.size > 3
        ) {
            if (groupOptions.all { !it.isRequired && it.type in listOf(SelectionOptionType.OPTIONAL, SelectionOptionType.GROUP_OPTION) } &&
                groupOptions.all { it.maxSelections == 1 || (it.selectionEntry?.constraints?.any { c -> c.type == "max" && c.value == "1.0" } == true) }
            ) {
                return true
            }
        }

        return false
    }

    private fun isWeaponGroup(option: SelectionOption): Boolean {
        // Case-insensitive profile type match; null profiles count as false.
        return option.profiles?.any { profile ->
            profile.typeName.equals("Weapon", ignoreCase = true) ||
                profile.typeName.equals("Ranged Weapon", ignoreCase = true) ||
                profile.typeName.equals("Melee Weapon", ignoreCase = true)
        } ?: false
    }

    // Merges the link's own entries, entry links and groups into the shared group, dropping duplicate ids.
    fun asLinkedGroup(group: SelectionEntryGroupVO, link: EntryLinkVO): SelectionEntryGroupVO {
        val linkEntryLinks = link.entryLinks.orEmpty()
        val linkSelectionEntries = link.selectionEntries.orEmpty()
        val linkSelectionEntryGroups = link.selectionEntryGroups.orEmpty()
        if (
            linkEntryLinks.isEmpty() &&
            linkSelectionEntries.isEmpty() &&
            linkSelectionEntryGroups.isEmpty()
        ) {
            // Nothing to merge, so the shared group itself is returned rather than a copy.
            return group
        }
        // distinctBy keeps the first item per id, so on a clash the shared group's own item wins
        // over the link's.
        return group.copy(
            entryLinks = ArrayList((group.entryLinks.orEmpty() + linkEntryLinks).distinctBy { it.id }),
            selectionEntries = ArrayList((group.selectionEntries.orEmpty() + linkSelectionEntries).distinctBy { it.id }),
            selectionEntryGroups = ArrayList((group.selectionEntryGroups.orEmpty() + linkSelectionEntryGroups).distinctBy { it.id })
        )
    }

    /**
     * Builds SelectionOption rows for one selection entry group. It walks the group's nested groups,
     * its entries, its entry links and the weapon groups of any model entries, and appends the results
     * to a caller-owned list.
     */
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
                rosterContext = roster,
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
                        id = entry.id,
                        name = entry.name,
                        displayName = displayName,
                        type = if (isMandatoryEntry) {
                            SelectionOptionType.MANDATORY
                        } else {
                            SelectionOptionType.GROUP_OPTION
                        },
                        selectionEntry = entry,
                        selectionEntryGroup = group,
                        isSelected = selectedInGroup?.entryId?.endsWith(entry.id) ?: false ||
                                isMandatoryEntry,
                        isRequired = isMandatoryEntry,
                        costs = entry.costs,
                        profiles = entry.profiles,
                        rules = entry.resolvedRulesFor(resources),
                        maxSelections = maxSelections)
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
                                    group = weaponGroup,
                                    selectedIds = childSelectedIds,
                                    parentId = childParentId,
                                    parentSelection = childModel,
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
                                group = weaponGroup,
                                selectedIds = modelSelectedIds,
                                parentId = modelParentId,
                                parentSelection = modelSelection,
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
                            id = "${link.id}::${link.targetId}",
                            name = link.name,
                            displayName = displayName,
                            type = if (isMandatoryLink) {
                                SelectionOptionType.MANDATORY
                            } else {
                                SelectionOptionType.GROUP_OPTION
                            },
                            entryLink = link,
                            selectionEntry = linkedEntry,
                            selectionEntryGroup = group,
                            isSelected = selectedInGroup?.entryId?.endsWith(link.targetId) ?: false ||
                                    isMandatoryLink,
                            isRequired = isMandatoryLink,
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
                                    group = weaponGroup,
                                    selectedIds = modelSelectedIds,
                                    parentId = modelParentId,
                                    parentSelection = modelSelection,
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
                        rosterContext = roster,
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

    /**
     * Builds visible nested groups for one model, recursing through both direct child groups and
     * linked groups.
     */
    private fun buildModelNestedGroups(
        parentGroup: SelectionEntryGroupVO,
        modelSelection: SelectionVO,
        selectedIds: Set<String>,
        selection: SelectionVO,
        roster: RosterVO?,
        force: ForceVO?,
        depth: Int = 0
    ): List<SelectionGroup> {
        val nestedGroups = mutableListOf<SelectionGroup>()

        fun addGroup(group: SelectionEntryGroupVO) {
            val isVisible = evaluateOptionVisibilityUseCase.execute(
                group = group,
                rosterContext = roster,
                parentSelection = modelSelection,
                containingForce = force
            )
            // A hidden group is left out before its options or children are built, which also
            // hides everything nested under it.
            if (!isVisible) return

            val options = extractOptionsFromGroup(
                group = group,
                selectedIds = selectedIds,
                parentId = modelSelection.id,
                parentSelection = modelSelection,
                selection = selection,
                roster = roster,
                containingForce = force
            )
            // This recursion ends only when a group has no child groups or linked groups.
            val childNested = buildModelNestedGroups(
                group, modelSelection, selectedIds, selection, roster, force, depth + 1
            )

            // A group with no options and no surviving child groups is dropped, so empty headers
            // never appear.
            if (options.isEmpty() && childNested.isEmpty()) return

            // Selections belonging to the group, counted per model
            val factor = modelSelection.number.toIntOrNull() ?: 1
            val total = modelSelection.selections.orEmpty().sumOf { 
                if (classifier.selectionBelongsToGroup(it, group)) it.number.toIntOrNull() ?: 1 else 0 
            }
            // Selections are summed across every copy of the model, so dividing by the model count
            // gives a per-model figure; for example, 5 models holding 10 matching selections give
            // 2. Integer division drops any remainder, and a non-numeric number counts as 1.
            val actual = total / factor

            nestedGroups.add(SelectionGroup(
                id = "__model_${modelSelection.id}_group_${group.id}", 
                name = group.name, 
                options = options,
                constraints = group.constraints,
                nestedGroups = childNested,
                currentCount = actual,
                minCount = group.constraints?.firstOrNull { it.type == "min" }?.value?.toIntOrNull(),
                maxCount = group.constraints?.firstOrNull { it.type == "max" }?.value?.toIntOrNull(),
            ))
        }

        // Add direct child groups
        parentGroup.selectionEntryGroups.orEmpty().forEach { addGroup(it) }

        // Add linked groups
        parentGroup.entryLinks.orEmpty().filter { it.type == "selectionEntryGroup" }.forEach { link ->
            val group = resources.sharedSelectionEntryGroups[link.targetId] ?: return@forEach
            // Linked groups are checked with both the link and its target group, not the group
            // alone.
            val isVisible = evaluateOptionVisibilityUseCase.execute(
                entry = null,
                link = link,
                group = group,
                rosterContext = roster,
                parentSelection = modelSelection,
                containingForce = force
            )
            if (!isVisible) return@forEach

            val options = extractOptionsFromGroup(
                group = group,
                selectedIds = selectedIds,
                parentId = modelSelection.id,
                parentSelection = modelSelection,
                selection = selection,
                roster = roster,
                containingForce = force
            )
            val childNested = buildModelNestedGroups(
                group, modelSelection, selectedIds, selection, roster, force, depth + 1
            )

            if (options.isEmpty() && childNested.isEmpty()) return@forEach

            val factor = modelSelection.number.toIntOrNull() ?: 1
            val total = modelSelection.selections.orEmpty().sumOf { 
                if (classifier.selectionBelongsToGroup(it, group)) it.number.toIntOrNull() ?: 1 else 0 
            }
            val actual = total / factor

            // The id joins the model id and group id, so the same shared group under different
            // models gets distinct ids.
            nestedGroups.add(SelectionGroup(
                id = "__model_${modelSelection.id}_group_${group.id}",
                name = link.name,
                options = options,
                constraints = group.constraints,
                nestedGroups = childNested,
                currentCount = actual,
                minCount = group.constraints?.firstOrNull { it.type == "min" }?.value?.toIntOrNull(),
                maxCount = group.constraints?.firstOrNull { it.type == "max" }?.value?.toIntOrNull()))
        }

        return nestedGroups
    }

    private fun matchesWeaponSelection(
        weaponSel: SelectionVO,
        name: String,
        vararg ids: String
    ): Boolean {
        // This is true if the entryId ends with any given id, or if the name matches exactly.
        return ids.any { weaponSel.entryId.endsWith(it) } || 
               weaponSel.name == name
    }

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
                            selectionEntry = opt,
                            selectionEntryGroup = group,
                            isSelected = isSelected,
                            isRequired = false,
                            costs = opt.costs,
                            profiles = opt.profiles,
                            rules = resolvedRulesFor(opt, resources)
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
                            selectionEntry = target,
                            selectionEntryGroup = group,
                            isSelected = isSelected,
                            isRequired = false,
                            costs = target.costs,
                            profiles = target.profiles,
                            rules = resolvedRulesFor(target, resources)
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
                            flatten = group.flatten == "true"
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
                        selectionEntry = upgradeEntry,
                        isSelected = true,
                        isRequired = true,
                        costs = upgradeEntry.costs,
                        profiles = upgradeEntry.profiles,
                        rules = resolvedRulesFor(upgradeEntry, resources)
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
                        selectionEntry = opt,
                        selectionEntryGroup = nestedGroup,
                        isSelected = isSel,
                        isRequired = false,
                        costs = opt.costs,
                        profiles = opt.profiles,
                        rules = resolvedRulesFor(opt, resources)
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
                            flatten = nestedGroup.flatten == "true"
                        )
                    )
                }
            }
        }
    }

    /**
     * Collects the wargear of a model entry into mandatory options,
     * selectable weapon groups and legacy weapon options.
     */
    private fun buildWargearFor(
        modelEntry: SelectionEntryVO,
        modelSel: SelectionVO
    ): Triple<MutableList<SelectionOption>, MutableList<WeaponGroupOption>, MutableList<SelectionOption>> {
        val modelComposition = mutableListOf<SelectionOption>()
        val selectableWeaponGroups = mutableListOf<WeaponGroupOption>()
        val legacyWeaponOptions = mutableListOf<SelectionOption>()

        // Collection starts at depth 0.
        collectWarGear(
            selectableWeaponGroups,
            legacyWeaponOptions, modelComposition, modelEntry, modelSel, 0)

        // The order is mandatory composition, then selectable weapon groups, then legacy weapon
        // options.
        return Triple(modelComposition, selectableWeaponGroups, legacyWeaponOptions)
    }

    /** Check if selection matches entry (by ID suffix or name). */
    private fun selectionMatchesEntry(sel: SelectionVO, entry: SelectionEntryVO): Boolean =
        sel.entryId.endsWith(entry.id) || sel.name == entry.name

    /** Check if selection matches entry link (by ID suffix or effective name). */
    private fun selectionMatchesLink(
        sel: SelectionVO, link: EntryLinkVO, target: SelectionEntryVO
    ): Boolean = sel.entryId.endsWith(link.id) ||
                 sel.entryId.endsWith(link.targetId) ||
                 sel.name == link.name.ifEmpty { target.name }

    /**
     * Looks for a constraint of the given [type] with `scope=parent` directly on the container
     * and resolves its value via [ConstraintResolver.resolveGroupConstraintValue].
     *
     * Returns `null` if no such constraint is found on the container itself.
     */
    private fun resolved(
        wargearContainer: SelectionEntryGroupVO,
        modelSelection: SelectionVO,
        containingForce: ForceVO?,
        roster: RosterVO?,
        type: String
    ): Int? = wargearContainer.constraints
        ?.firstOrNull { it.type == type && it.scope == "parent" }
        ?.let { constraint ->
            constraintResolver.resolveGroupConstraintValue(
                constraint, wargearContainer, null, modelSelection, containingForce, roster
            )
        }

    /**
     * Checks only descendant groups, at any depth, not this group itself. Groups reached through
     * entryLinks are not checked.
     */
    private fun SelectionEntryGroupVO.anyFlattened(): Boolean =
        (selectionEntryGroups ?: emptyList()).any {
            it.flatten == "true" || it.anyFlattened()
        }

    /** Gives the group max (or else the container max) to options that have no max of their own. */
    private fun List<SelectionOption>.limited(
        containerMax: Int?, groupMax: Int?
    ): List<SelectionOption> {
        // The group max wins over the container max. With containerMax 3 and groupMax 1, options
        // without their own max get 1. If both are null, the list is returned unchanged.
        val max = groupMax ?: containerMax ?: return this
        return map { opt ->
            val hasOwnMax = opt.selectionEntry?.constraints?.any { it.type == "max" } == true ||
                opt.entryLink?.constraints?.any { it.type == "max" } == true
            // A "max" constraint on the option's entry or link counts as its own limit, even when
            // maxSelections is null.
            if (opt.maxSelections == null && !hasOwnMax)
                opt.copy(maxSelections = max)
            else opt
        }
    }

    /**
     * Builds selection groups for the nested groups of this group, recursively.
     * Options of flattened groups are moved into [promoted].
     */
    private fun SelectionEntryGroupVO.collect(
        nestedGroupIds: MutableSet<String>,
        containerVisible: Boolean,
        roster: RosterVO?,
        selection: SelectionVO,
        containingForce: ForceVO?,
        availableOptions: List<SelectionOption>,
        promoted: MutableList<SelectionOption>,
        processedOptions: MutableSet<String>,
        containerMax: Int?
    ): List<SelectionGroup> = (selectionEntryGroups ?: emptyList()).mapNotNull { sub ->
        nestedGroupIds += sub.id
        // A subgroup is visible only if its container is visible and its own visibility rule
        // passes.
        val visible = containerVisible
            && evaluateOptionVisibilityUseCase.execute(
                null, null, sub, roster, selection, containingForce
            )
        // The value is parsed as a double and truncated: "2.0" gives 2 and "1.5" gives 1. Zero,
        // negative or unparseable values give null, so the container max applies instead.
        val subMax = sub.constraints
            ?.firstOrNull { it.type == "max" }
            ?.value?.toDoubleOrNull()?.toInt()
            ?.takeIf { it > 0 }
        val ownRaw = availableOptions.filter { it.selectionEntryGroup?.id == sub.id }
        // IDs are recorded from the unlimited options. The limited copies only change
        // maxSelections.
        ownRaw.forEach { processedOptions += it.id }
        val own = ownRaw.limited(containerMax, subMax)
        // Recursion happens before the visibility check, so a hidden subgroup still adds its own
        // ID and its options' IDs to nestedGroupIds and processedOptions. Deeper levels inherit
        // containerVisible, not this subgroup's visibility.
        val deeper = sub.collect(
            nestedGroupIds, containerVisible, roster, selection, containingForce,
            availableOptions, promoted, processedOptions, containerMax
        )
        when {
            // A hidden group is dropped whole, even if flattened, so its options never reach
            // promoted.
            !visible -> null
            // A flattened group's options, already limited, move into the parent's promoted list.
            // Its nested groups stay under a placeholder with a "__flat_" ID and an empty name,
            // made only when there are any.
            sub.flatten == "true" -> {
                promoted += own
                if (deeper.isNotEmpty()) SelectionGroup(
                    id = "__flat_${sub.id}", name = "",
                    options = emptyList(), nestedGroups = deeper
                ) else null
            }
            // A plain group with no options and no nested groups is omitted.
            own.isEmpty() && deeper.isEmpty() -> null
            else -> SelectionGroup(
                id = sub.id, name = sub.name,
                options = own,
                constraints = sub.constraints, nestedGroups = deeper
            )
        }
    }

    /**
     * Child selections match an option by entryId suffix. A non-numeric number counts as 1, and no
     * child selections count as 0. A child matching two options is counted for both.
     */
    private fun countPicked(
        selection: SelectionVO, opts: List<SelectionOption>
    ): Int = opts.sumOf { opt ->
        selection.selections
            ?.filter { it.entryId.endsWith(opt.id) }
            ?.sumOf { it.number.toIntOrNull() ?: 1 } ?: 0
    }

    /**
     * Totals picks in this group and all its nested groups, at any depth.
     */
    private fun countIn(selection: SelectionVO, g: SelectionGroup): Int =
        countPicked(selection, g.options) +
            g.nestedGroups.sumOf { countIn(selection, it) }

    /**
     * Recursively add all nested IDs from a group's structure to the nested IDs filter.
     * This ensures that all descendant groups get removed from Pass 1 processing.
     *
     * @param nestedGroupIds The set to add IDs to
     * @param extractor Reference to the extractor to access resources
     * @param group The group to scan for nested structures
     * @param depth Recursion depth for logging indentation
     */
    private fun addDeepNestedIds(
        nestedGroupIds: MutableSet<String>,
        extractor: SelectionGroupExtractor,
        group: SelectionEntryGroupVO,
        depth: Int = 1
    ) {
        // Add all nested selectionEntryGroups
        group.selectionEntryGroups?.forEach { deepNested ->
            val indent = "    " + "  ".repeat(depth)
            ForcesLog.d(
                indent + "[PASS1] → Adding deep nested to filter: " +
                "${deepNested.name} (id=${deepNested.id})"
            )
            // nestedGroupIds is a set, so an ID reached twice is kept once.
            nestedGroupIds.add(deepNested.id)

            // Recursively add deeper levels
            addDeepNestedIds(nestedGroupIds, extractor, deepNested, depth + 1)
        }

        // Add all groups from entryLinks
        group.entryLinks?.filter { it.type == "selectionEntryGroup" }
            ?.forEach { deepLink ->
                val deepLinkedGroup =
                    extractor.resources.sharedSelectionEntryGroups[deepLink.targetId]
                // Link targets missing from sharedSelectionEntryGroups are skipped along with
                // everything below them.
                if (deepLinkedGroup != null) {
                    // Depth 1 gives six spaces of indent, and each further level adds two.
                    val indent = "    " + "  ".repeat(depth)
                    ForcesLog.d(
                        indent + "[PASS1] → Adding deep entryLink target to filter: " +
                        "${deepLinkedGroup.name} (id=${deepLinkedGroup.id})"
                    )
                    nestedGroupIds.add(deepLinkedGroup.id)

                    // Recursively add deeper structures
                    addDeepNestedIds(
                        nestedGroupIds, extractor, deepLinkedGroup,
                        depth + 1
                    )
                }
            }
    }

    /**
     * Turns a selection's entry groups, including those reached through entryLinks, into a tree of
     * SelectionGroup.
     */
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
                                    displayName = weaponSel.name,
                                    type = SelectionOptionType.GROUP_OPTION,
                                    selectionEntry = weaponVO,
                                    isSelected = true,
                                    isRequired = true,
                                    costs = weaponVO.costs,
                                    profiles = weaponVO.profiles,
                                    rules = weaponVO.resolvedRulesFor(resources)
                                )
                            } ?: emptyList()
                        // The hidden weapons group is attached only when at least one weapon
                        // resolved; otherwise the option stays unchanged.
                        if (weaponOptions.isNotEmpty()) option.copy(
                            nestedGroups = listOf(SelectionGroup(
                                id = "__model_weapons_${option.id}",
                                name = "Weapons",
                                options = weaponOptions,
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
                    options = nestedOptions,
                    currentCount = currentCount,
                    minCount = nestedSeg.constraints?.firstOrNull { it.type == "min" }?.value?.toIntOrNull(),
                    maxCount = nestedSeg.constraints?.firstOrNull { it.type == "max" }?.value?.toIntOrNull(),
                    nestedGroups = recursiveNestedGroups,
                    constraints = nestedSeg.constraints,
                )
            } else {
                null
            }
        }
    }

    /**
     * Builds nested groups from a group's inline child groups and from entry links that point to
     * visible shared groups.
     * Returns the sub-groups directly, NOT wrapped in a parent.
     */
    private fun buildDeepNestedGroups(
        roster: RosterVO?,
        selection: SelectionVO,
        containingForce: ForceVO?,
        availableOptions: List<SelectionOption>,
        parentGroup: SelectionEntryGroupVO,
        depth: Int = 0
    ): List<SelectionGroup> {
        // Collect all child groups: inline selectionEntryGroups + entry links that reference groups
        val allNested = mutableListOf<SelectionEntryGroupVO>()
        
        // Inline child groups come before link-resolved ones, which fixes the output order.
        parentGroup.selectionEntryGroups?.let { allNested.addAll(it) }
        
        // Also resolve entry links that point to groups
        parentGroup.entryLinks?.forEach { entryLink ->
            if (entryLink.type == "selectionEntryGroup") {
                val linkedGroup = resources.sharedSelectionEntryGroups[entryLink.targetId]
                if (linkedGroup != null) {

                    val isVisible = evaluateOptionVisibilityUseCase.execute(
                        entry = null,  // No entry for this link
                        link = entryLink,
                        group = linkedGroup,
                        rosterContext = roster,
                        parentSelection = selection,
                        containingForce = containingForce
                    )

                    if(!isVisible){
                        // Skips only this link; the remaining entry links are still processed.
                        return@forEach
                    }

                    // Only the linked group's own child groups are collected, not the linked group
                    // itself, so a linked group with no child groups adds nothing.
                    if(!linkedGroup.selectionEntryGroups.isNullOrEmpty()){
                        linkedGroup.selectionEntryGroups?.let { allNested.addAll(it) }
                    }
                }
            }
        }
        
        val nestedGroups = allNested.mapNotNull { nestedSelectionEntryGroup ->
            val nestedOptions = availableOptions.filter {
                it.selectionEntryGroup?.id == nestedSelectionEntryGroup.id
            }

            val deeperNestedGroups = buildDeepNestedGroups(roster, selection, containingForce, availableOptions, nestedSelectionEntryGroup, depth + 1)
            
            // A group is dropped when neither it nor any descendant has a matching option, so
            // empty branches never appear.
            if (nestedOptions.isNotEmpty() || deeperNestedGroups.isNotEmpty()) {
                SelectionGroup(
                    id = nestedSelectionEntryGroup.id,
                    name = nestedSelectionEntryGroup.name,
                    options = nestedOptions,
                    nestedGroups = deeperNestedGroups)
            } else {
                null
            }
        }
        
        return nestedGroups
    }

    /**
     * Adds every inline descendant id, depth first, but not the parent's own id. Depth only sets
     * the log indent.
     */
    private fun collectNestedGroupIds(nestedGroupIds: MutableSet<String>, parentGroup: SelectionEntryGroupVO, depth: Int = 0) {
        parentGroup.selectionEntryGroups?.forEach { nestedGroup ->
            val indent = "  ".repeat(depth + 1)
            ForcesLog.d("$indent→ Found nested group to filter: ${nestedGroup.name} (id=${nestedGroup.id})")
            nestedGroupIds.add(nestedGroup.id)
            // Recursively collect deeper nested groups
            collectNestedGroupIds(nestedGroupIds, nestedGroup, depth + 1)
        }
    }
    
    /**
     * Recursively try to attach nested groups to options that don't have any yet.
     * Sub-groups that are already shown at the top level are left out.
     */
    private fun withNestedContainers(
        selection: SelectionVO,
        selectedIds: Set<String>,
        roster: RosterVO?,
        containingForce: ForceVO?,
        topLevelGroupIds: Set<String>,
        group: SelectionGroup
    ): SelectionGroup {
        // Process options in this group
        val processedOptions = group.options.map { option ->
            if (!option.nestedGroups.isNullOrEmpty()) {
                // Already has nested groups; keep as is
                option
            } else {
                // No nested groups yet; build them from the linked group sub-groups
                val currentNestedGroups = linkedGroupSubGroups(option, selection, selectedIds, roster, containingForce, mutableSetOf()).filter { subGroup ->
                    // Filter out groups that are nested at the top level
                    topLevelGroupIds.none { subGroup.id.endsWith(it) }
                }

                // The option object is kept unchanged when there is nothing to attach.
                if(currentNestedGroups.isEmpty()){
                    option
                }else{
                    option.copy(nestedGroups = currentNestedGroups)
                }

            }
        }
        
        // Process nested groups recursively
        val processedNestedGroups = group.nestedGroups.map { nestedGroup ->
            withNestedContainers(selection, selectedIds, roster, containingForce, topLevelGroupIds, nestedGroup)
        }
        
        return group.copy(options = processedOptions, nestedGroups = processedNestedGroups)
    }

    /**
     * True for an exact "container::entry" id, for an id that contains the container id and ends
     * with the entry id, or when the part after the last "::" is the entry id. Example: "a::b"
     * matches container "a" and entry "b". An id without "::" is compared whole.
     */
    private fun nestedSelectionMatches(
        containerOption: SelectionOption,
        nestedEntry: SelectionEntryVO,
        sel: SelectionVO
    ): Boolean =
        sel.entryId == "${containerOption.id}::${nestedEntry.id}" ||
                (sel.entryId.contains(containerOption.id) && sel.entryId.endsWith(nestedEntry.id)) ||
                sel.entryId.substringAfterLast("::") == nestedEntry.id

    /**
     * Returns 0 when there are no child selections. A number that does not parse counts as 1, so
     * numbers "2" and "x" give 3.
     */
    private fun realCount(sel: SelectionVO, groupId: String): Int {
        val selectionsList = sel.selections ?: return 0

        val total = selectionsList.sumOf {
            if (it.entryGroupId?.endsWith(groupId) == true) it.number.toIntOrNull() ?: 1 else 0
        }

        return total
    }

    private fun addSubGroup(
        roster: RosterVO?,
        upgradeSelection: SelectionVO?,
        selection: SelectionVO,
        containingForce: ForceVO?,
        selectedIds: Set<String>,
        option: SelectionOption,
        subGroups: MutableList<SelectionGroup>,
        addedGroupIds: MutableSet<String>,
        groupDef: SelectionEntryGroupVO,
        link: EntryLinkVO?,
        name: String
    ) {
        // Visibility is judged against the upgrade selection when one is given.
        val groupVisible = evaluateOptionVisibilityUseCase.execute(
            entry = null,
            link = link,
            group = groupDef,
            rosterContext = roster,
            parentSelection = upgradeSelection ?: selection,
            containingForce = containingForce
        )
        if (!groupVisible) return

        val subOptions = extractOptionsFromGroup(groupDef, selectedIds, option.id, upgradeSelection, selection, roster, containingForce)
        // A group with no direct options is flattened. Each linked child and each inline child is
        // tried as its own sub-group, and a link back to the same group is skipped.
        if (subOptions.isEmpty()) {
            groupDef.entryLinks?.filter { it.type == "selectionEntryGroup" }?.forEach { eg ->
                val child = resources.sharedSelectionEntryGroups[eg.targetId] ?: return@forEach
                if (child.id != groupDef.id)
                    addSubGroup(roster, upgradeSelection, selection, containingForce, selectedIds, option, subGroups, addedGroupIds, asLinkedGroup(child, eg), eg, eg.name)
            }
            groupDef.selectionEntryGroups?.forEach { child ->
                addSubGroup(roster, upgradeSelection, selection, containingForce, selectedIds, option, subGroups, addedGroupIds, child, null, child.name)
            }
            return
        }

        // Non-null link constraints replace the group's constraints entirely.
        val constraints = link?.constraints ?: groupDef.constraints
        // Only the first "max" and the first "min" are read. A non-numeric value gives null.
        val maxC = constraints?.firstOrNull { it.type == "max" }?.value?.toIntOrNull()
        val minC = constraints?.firstOrNull { it.type == "min" }?.value?.toIntOrNull()
        val curC = subOptions.sumOf { it.currentSelections ?: 0 }

        subGroups.add(
            SelectionGroup(
                id = "__eqgrp_${option.id}_${groupDef.id}",
                name = name,
                options = subOptions,
                currentCount = curC,
                minCount = minC,
                maxCount = maxC,
                constraints = constraints
            )
        )
        // Records the group definition's id, not the built id, and only when a group was actually
        // added.
        addedGroupIds.add(groupDef.id)
    }

    /**
     * Holds the result type of group detection; addedGroupIds defaults to empty when callers omit it.
     */
    /**
     * Groups detected from the selection entries.
     * @param groups The list of SelectionGroups found.
     * @param handledEntryIds The set of entry IDs that were placed into groups.
     * @param addedGroupIds Group IDs already added during detection.
     */
    data class DetectedGroups(
        val groups: List<SelectionGroup>,
        val handledEntryIds: Set<String>,
        val addedGroupIds: Set<String> = emptySet()
    )
}
