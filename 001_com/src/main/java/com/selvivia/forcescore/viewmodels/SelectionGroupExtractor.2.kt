package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.usecases.EvaluateOptionVisibilityUseCase
import com.selvivia.forcescore.utils.SelectionEntryClassifier
import com.selvivia.forcescore.validation.ConstraintResolver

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
        entryLoop@ for (link in compositionEntry.getEntryLinks() ?: emptyList()) {
            // Shared entries are looked up by the link's target id.
            val targetEntry = resources.getSharedSelectionEntries()[link.getTargetId()]
                ?: continue@entryLoop  // Not a root-level shared entry (e.g. lives in a pool group)
            
            // Non-model links, such as wargear, are not turned into sections here.
            if (targetEntry.getType() != "model") continue@entryLoop

            // Missing or non-integer values fall back to min 0 and max 1. Because toIntOrNull
            // rejects "2.0", such a value also falls back.
            val min = link.getConstraints()?.firstOrNull { it.getType() == "min" }?.getValue()?.toIntOrNull() ?: 0
            val max = link.getConstraints()?.firstOrNull { it.getType() == "max" }?.getValue()?.toIntOrNull() ?: 1
            
            // A link matching neither this branch nor the optional one, such as min 1 and max 3,
            // or min above max, adds no group.
            if (min > 0 && min == max) {
                // A row matches on the entry-id suffix, the link id, or an equal name. Any entry
                // with the same name therefore also matches.
                val instances = compositionSel.getSelections()?.filter { 
                    it.getEntryId().endsWith(targetEntry.getId()) || 
                    it.getEntryId() == link.getId() ||
                    it.getName() == targetEntry.getName()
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
                        val totalQty = instances.sumOf { it.getNumber()?.toIntOrNull() ?: 1 }
                        val isCollective = targetEntry.getCollective() == "true"
                        // Rows can be split only when more than one model is required and the
                        // entry is not collective. The collective flag must be exactly the string
                        // "true".
                        val canSplitRows = min > 1 && !isCollective
                        ForcesLog.d("  [COMPOSITION-CONTAINER] ➤ FIXED-COUNT MODEL: '${targetEntry.getName()}' $totalQty/$max in ${instances.size} row(s)")
                        innerGroups.add(SelectionGroup(
                            id = "__composition_model_${targetEntry.getId()}",
                            name = targetEntry.getName(),
                            hideWhenEmpty = false,
                            options = emptyList(),
                            totalCount = totalQty,
                            totalMin = min,
                            totalMax = max,
                            compositionLinkId = targetEntry.getId(),
                            isModelPool = true,
                            minSelections = 1,
                            maxSelections = max,
                            canSplitModelRows = canSplitRows,
                            modelGroups = instanceRows.map { (instance, wargear) ->
                                val count = instance.getNumber()?.toIntOrNull() ?: 1
                                // minCount and maxCount equal the row's own count, which pins each
                                // row. Reduction below min is allowed only when splitting is
                                // allowed and there are at least two rows.
                                ModelGroupInfo(
                                    id = instance.getId(),
                                    count = count,
                                    perModelWeaponOptions = wargear.third,
                                    allowsReductionBelowMin = canSplitRows && instances.size > 1,
                                    mandatoryWeapons = wargear.first,
                                    selectableWeaponGroups = wargear.second,
                                    minCount = count,
                                    maxCount = count,
                                    targetUnitId = targetEntry.getId(),
                                    selectionId = compositionSel.getId()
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
                val selectedInstances = compositionSel.getSelections()?.filter { s ->
                    s.getEntryId().endsWith(targetEntry.getId()) ||
                    s.getName() == targetEntry.getName()
                } ?: emptyList()

                // This is the first matching row's number, not a sum. Rows numbered 2 and 3 give
                // 2. The row count is used only when the first number is missing or not an
                // integer.
                val currentCount = selectedInstances.firstOrNull()?.getNumber()?.toIntOrNull()
                    ?: selectedInstances.size

                ForcesLog.d("  [COMPOSITION-CONTAINER] ➤ OPTIONAL MODEL: '${targetEntry.getName()}' $min-$max (current=$currentCount, perModelCosts=${link.getCosts() ?: targetEntry.getCosts()})")
                // Per-model costs on the link take precedence over the entry's own costs.
                val linkCosts = link.getCosts() ?: targetEntry.getCosts()
                innerGroups.add(SelectionGroup(
                    id = "__composition_model_${targetEntry.getId()}",
                    name = targetEntry.getName(),
                    hideWhenEmpty = false,
                    options = emptyList(),
                    totalCount = currentCount,
                    totalMin = min,
                    totalMax = max,
                    compositionLinkId = targetEntry.getId(),
                    isModelPool = true,
                    minSelections = min,
                    maxSelections = max,
                    modelGroups = listOf(
                        ModelGroupInfo(
                            id = selectedInstances.firstOrNull()?.getId() ?: "__pool_placeholder_${targetEntry.getId()}",
                            count = currentCount,
                            perModelWeaponOptions = emptyList(),
                            allowsReductionBelowMin = true,
                            targetUnitId = targetEntry.getId(),
                            selectionId = compositionSel.getId(),
                            minCount = min,
                            maxCount = max,
                            perModelCosts = linkCosts
                        )
                    )
                ))
            }
        }

        // STEP 1.7: Process inline model selectionEntries with exact fixed model limits.
        // These are entries defined directly inside a composition group's `selectionEntries`
        // (not via global `sharedSelectionEntries`) and are surfaced as split-mode sections.
        val handledSubGroupIds = mutableSetOf<String>()
        for (subGroup in compositionEntry.getSelectionEntryGroups() ?: emptyList()) {
            // Only process groups that hold exactly one inline model entry
            val entries = subGroup.getSelectionEntries()?.filter { it.getType() == "model" }
            // A group holding zero models, or two or more, is not handled here.
            if (entries != null && entries.size == 1) {
                val entry = entries.first()
                // Only constraints scoped to "parent" count here. Max defaults to 0, so an entry
                // without one is never treated as fixed.
                val min = entry.getConstraints()?.firstOrNull { it.getType() == "min" && it.getScope() == "parent" }?.getValue()?.toIntOrNull() ?: 0
                val max = entry.getConstraints()?.firstOrNull { it.getType() == "max" && it.getScope() == "parent" }?.getValue()?.toIntOrNull() ?: 0

                // Treat as fixed-model when min == max and nonzero
                if (min == 0 || min != max) continue

                val childGroups = entry.getSelectionEntryGroups() ?: emptyList()
                // Without child groups, the model has no wargear groups to offer.
                if (childGroups.isEmpty()) continue

                // Only the first matching selection is used, even if several rows match.
                val modelSel = compositionSel.getSelections()?.firstOrNull {
                    it.getEntryId().endsWith(entry.getId()) || it.getName() == entry.getName()
                } ?: continue

                val (mandatoryWeapons, dynamicGroups, legacyOptions) = buildWargearFor(entry, modelSel)
                // With no mandatory or selectable wargear, there is nothing to split. The group is
                // left for STEP 2.
                if (dynamicGroups.isEmpty() && mandatoryWeapons.isEmpty()) continue

                val allowedCount = min
                // A missing or non-integer number is taken as the fixed count.
                val actualCount = modelSel.getNumber()?.toIntOrNull() ?: allowedCount

                // The id is recorded only after every skip check has passed. A group skipped
                // above, for example one with no wargear, is still examined as a pool in STEP 2.
                handledSubGroupIds.add(subGroup.getId())
                ForcesLog.d("  [COMPOSITION-CONTAINER] ➤ FIXED-COUNT INLINE MODEL: '${entry.getName()}' x${actualCount} with ${dynamicGroups.size} weapon group(s)")
                innerGroups.add(SelectionGroup(
                    id = "__composition_model_${entry.getId()}",
                    name = entry.getName(),
                    hideWhenEmpty = false,
                    options = emptyList(),
                    totalCount = actualCount,
                    totalMin = allowedCount,
                    totalMax = allowedCount,
                    compositionLinkId = entry.getId(),
                    isModelPool = true,
                    minSelections = allowedCount,
                    maxSelections = allowedCount,
                    modelGroups = listOf(
                        ModelGroupInfo(
                            id = modelSel.getId(),
                            count = actualCount,
                            perModelWeaponOptions = legacyOptions,
                            allowsReductionBelowMin = false,
                            mandatoryWeapons = mandatoryWeapons,
                            selectableWeaponGroups = dynamicGroups
                        )
                    )
                ))
            }
        }

        // STEP 2: Process model POOL subgroups, each added as its own pool section.
        val compositionAncestorParts = compositionSel.getEntryId().split("::").dropLast(1)
        for (subGroup in compositionEntry.getSelectionEntryGroups() ?: emptyList()) {
            // Skip if this subGroup was already handled in STEP 1.7 (inline fixed-entry)
            if (handledSubGroupIds.contains(subGroup.getId())) continue

            // Any link to a shared entry group marks the subgroup as a pool, whatever that group
            // contains.
            val hasModels = subGroup.getEntryLinks()?.any { 
                val entry = resources.getSharedSelectionEntries()[it.getTargetId()]
                entry?.getType() == "model" || resources.getSharedSelectionEntryGroups().containsKey(it.getTargetId())
            } ?: false
            
            // Inline models are searched only directly and one group level down. That matches what
            // the loops below collect.
            val hasInlineModels = (subGroup.getSelectionEntries()?.any { it.getType() == "model" } ?: false) ||
                (subGroup.getSelectionEntryGroups()?.any { g -> g.getSelectionEntries()?.any { it.getType() == "model" } ?: false } ?: false)

            if (hasModels || hasInlineModels) {
                // Pool bounds ignore scope. Both default to 0 when missing, so an unset max is 0.
                val min = subGroup.getConstraints()?.firstOrNull{it.getType() == "min"}?.getValue()?.toIntOrNull() ?: 0
                val max = subGroup.getConstraints()?.firstOrNull{it.getType() == "max"}?.getValue()?.toIntOrNull() ?: 0

                // Collect all ModelGroupInfo instances for this POOL subgroup
                val poolModelGroups = mutableListOf<ModelGroupInfo>()
                
                // Process entry links (shared model entries or shared groups of models)
                for (link in subGroup.getEntryLinks() ?: emptyList()) {
                    val entry = resources.getSharedSelectionEntries()[link.getTargetId()]
                    if (entry != null && entry.getType() == "model") {
                        // Parsing through Double accepts "2.0" and truncates "2.5" to 2. The max
                        // stays null when the link has none.
                        val entryMin = link.getConstraints()?.firstOrNull { it.getType() == "min" }?.getValue()?.toDoubleOrNull()?.toInt() ?: 0
                        val entryMax = link.getConstraints()?.firstOrNull { it.getType() == "max" }?.getValue()?.toDoubleOrNull()?.toInt()
                        
                        // Selections of this model within the composition
                        val instances = compositionSel.getSelections()?.filter { 
                            it.getEntryId().endsWith(entry.getId()) || 
                            it.getName() == entry.getName() 
                        } ?: emptyList()
                        
                        // This is the first row's number, or else the number of rows, which is 0
                        // when nothing is selected.
                        val totalCount = instances.firstOrNull()?.getNumber()?.toDoubleOrNull()?.toInt() ?:
                                        instances.firstOrNull()?.getNumber()?.toIntOrNull() ?: instances.size
                        
                        val entryInstance = instances.firstOrNull()
                        val entryId = entryInstance?.getId() ?: "__pool_placeholder_${entry.getId()}"
                        // The path is the composition's ancestors plus the subgroup. For example,
                        // ancestors [a, b] and subgroup g give "a::b::g". It falls back to the
                        // subgroup id when empty.
                        val linkIds = (compositionAncestorParts + subGroup.getId())
                        val entryPath = linkIds.joinToString("::")
                        poolModelGroups.add(ModelGroupInfo(
                            id = entryId, 
                            count = totalCount, 
                            perModelWeaponOptions = emptyList(),
                            allowsReductionBelowMin = false, 
                            selectableWeaponGroups = emptyList(),
                            entryName = entry.getName(),
                            minCount = entryMin,
                            maxCount = entryMax,
                            targetUnitId = entry.getId(),
                            selectionId = compositionSel.getId(),
                            entryPath = entryPath.ifEmpty { subGroup.getId() }
                        ))
                    } else {
                        // Links that target neither a model entry nor a shared group add nothing.
                        val group = resources.getSharedSelectionEntryGroups()[link.getTargetId()]
                        if (group != null) {
                            for (entry in (group.getSelectionEntries() ?: emptyList())) {
                                if (entry.getType() == "model") {
                                    // Bounds come from the grouped entry's own constraints, not
                                    // from the link.
                                    val entryMin = entry.getConstraints()?.firstOrNull { it.getType() == "min" }?.getValue()?.toDoubleOrNull()?.toInt() ?: 0
                                    val entryMax = entry.getConstraints()?.firstOrNull { it.getType() == "max" }?.getValue()?.toDoubleOrNull()?.toInt()
                                    
                                    val instances = compositionSel.getSelections()?.filter { 
                                        it.getEntryId().endsWith(entry.getId()) || 
                                        it.getName() == entry.getName() 
                                    } ?: emptyList()
                                    
                                    val entryId = instances.firstOrNull()?.getId() ?: "__pool_placeholder_${entry.getId()}"
                                    // The count here is the number of matching rows; the
                                    // selections' number field is not read.
                                    val count = instances.size
                                    // The path runs through the link id and then the shared group
                                    // id.
                                    val linkIds = (compositionAncestorParts + link.getId() + group.getId())
                                    val entryPath = linkIds.joinToString("::")
                                    poolModelGroups.add(ModelGroupInfo(
                                        id = entryId, 
                                        count = count, 
                                        perModelWeaponOptions = emptyList(),
                                        allowsReductionBelowMin = false, 
                                        selectableWeaponGroups = emptyList(),
                                        entryName = entry.getName(),
                                        minCount = entryMin,
                                        maxCount = entryMax,
                                        targetUnitId = entry.getId(),
                                        selectionId = compositionSel.getId(),
                                        entryPath = entryPath.ifEmpty { group.getId() }
                                    ))
                                }
                            }
                        }
                    }
                }

                // Process inline selection entries
                for (entry in (subGroup.getSelectionEntries() ?: emptyList()).filter { it.getType() == "model" }) {
                    val entryMin = entry.getConstraints()?.firstOrNull { it.getType() == "min" && it.getScope() == "parent" }?.getValue()?.toDoubleOrNull()?.toInt() ?: 0
                    val entryMax = entry.getConstraints()?.firstOrNull { it.getType() == "max" && it.getScope() == "parent" }?.getValue()?.toDoubleOrNull()?.toInt()
                    
                    val instances = compositionSel.getSelections()?.filter { 
                        it.getEntryId().endsWith(entry.getId()) || 
                        it.getName() == entry.getName() 
                    } ?: emptyList()
                    
                    val totalCount = instances.firstOrNull()?.getNumber()?.toDoubleOrNull()?.toInt() ?:
                                    instances.firstOrNull()?.getNumber()?.toIntOrNull() ?: instances.size
                    
                    val entryInstance = instances.firstOrNull()
                    val entryInstanceId = entryInstance?.getId() ?: "__pool_placeholder_${entry.getId()}"
                    val linkIds = (compositionAncestorParts + subGroup.getId())
                    val entryPath = linkIds.joinToString("::")
                    poolModelGroups.add(ModelGroupInfo(
                        id = entryInstanceId, 
                        count = totalCount, 
                        perModelWeaponOptions = emptyList(),
                        allowsReductionBelowMin = false, 
                        selectableWeaponGroups = emptyList(),
                        entryName = entry.getName(),
                        minCount = entryMin,
                        maxCount = entryMax,
                        targetUnitId = entry.getId(),
                        selectionId = compositionSel.getId(),
                        entryPath = entryPath.ifEmpty { subGroup.getId() }
                    ))
                }
                
                for (nestedGroup in subGroup.getSelectionEntryGroups() ?: emptyList()) {
                    for (entry in (nestedGroup.getSelectionEntries() ?: emptyList()).filter { it.getType() == "model" }) {
                        // Nested models have no lower bound; only a "parent"-scoped max is read.
                        val entryMin = 0
                        val entryMax = entry.getConstraints()?.firstOrNull { it.getType() == "max" && it.getScope() == "parent" }?.getValue()?.toDoubleOrNull()?.toInt()
                        
                        val instances = compositionSel.getSelections()?.filter { 
                            it.getEntryId().endsWith(entry.getId()) || 
                            it.getName() == entry.getName() 
                        } ?: emptyList()
                        
                        val entryInstanceId = instances.firstOrNull()?.getId() ?: "__pool_placeholder_${entry.getId()}"
                        val count = instances.size
                        // The path includes both the subgroup and the nested group.
                        val linkIds = (compositionAncestorParts + subGroup.getId() + nestedGroup.getId())
                        val entryPath = linkIds.joinToString("::")
                        poolModelGroups.add(ModelGroupInfo(
                            id = entryInstanceId, 
                            count = count, 
                            perModelWeaponOptions = emptyList(),
                            allowsReductionBelowMin = false, 
                            selectableWeaponGroups = emptyList(),
                            entryName = entry.getName(),
                            minCount = entryMin,
                            maxCount = entryMax,
                            targetUnitId = entry.getId(),
                            selectionId = compositionSel.getId(),
                            entryPath = entryPath.ifEmpty { nestedGroup.getId() }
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
                    
                    ForcesLog.d("  [COMPOSITION-CONTAINER] ➤ MODEL POOL: '${subGroup.getName()}' with ${adjustedPoolModelGroups.size} model type(s), total=$totalCount")
                    innerGroups.add(SelectionGroup(
                        id = "__composition_pool_${subGroup.getId()}",
                        name = subGroup.getName(),
                        hideWhenEmpty = false,
                        options = emptyList(),
                        totalCount = totalCount,
                        totalMin = min,
                        totalMax = max,
                        compositionLinkId = subGroup.getId(),
                        isModelPool = true,
                        minSelections = min,
                        maxSelections = max,
                        modelGroups = adjustedPoolModelGroups
                    ))
                }
            }
        }
        
        // Sections come in this order: root-level model links, then inline fixed models, then
        // pools.
        return innerGroups
    }
}
