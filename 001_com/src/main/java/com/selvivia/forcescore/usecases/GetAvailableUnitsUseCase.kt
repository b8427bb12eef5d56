package com.selvivia.forcescore.usecases

import com.selvivia.bsparse.vo.CategoryLinkVO
import com.selvivia.bsparse.vo.ConstraintVO
import com.selvivia.bsparse.vo.CostVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.ModifierGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.modifiers.ModifierEvaluator
import com.selvivia.forcescore.validation.UnitLimitResolver
import com.selvivia.forcescore.viewmodels.AvailableUnit

/**
 * Use case that determines which units are available to add to a force.
 */
class GetAvailableUnitsUseCase {
    /**
     * A single evaluator is shared by every check in this instance; each call builds its own
     * CatalogueContext.
     */
    private val modifierEvaluator = ModifierEvaluator()

    private companion object {
        // Constraint scopes outside this set are read as force entry ids by
        // isSelectionAllowedInForce.
        private val SCOPE_KEYWORDS = setOf("roster", "parent", "force", "self", "primary-catalogue",
            "root-entry", "root-entry-self", "ancestor", "primary-category", "unit", "model")
    }

    fun execute(force: ForceVO, resources: RosterEditingResources, roster: RosterVO? = null): List<AvailableUnit> {
        ForcesLog.d("[AddUnitsAudit] execute(force='${force.name}', catalogueName='${force.catalogueName}', catalogueId='${force.catalogueId}', entryId='${force.entryId}') — resources: catalogue='${resources.catalogue?.name}' (id=${resources.catalogue?.id}), sharedSelectionEntries=${resources.sharedSelectionEntries.size}, rootSelectionEntries=${resources.rootSelectionEntries.size}, rootSelectionEntryLinks=${resources.rootSelectionEntryLinks.size}")
        val availableUnits = mutableListOf<AvailableUnit>()

        // Collect target IDs that are already covered by selectionEntryLinks to avoid duplicates
        val selectionEntryLinks = resources.rootSelectionEntryLinks.values.filter { it.type == "selectionEntry" }
        // Only links of type "selectionEntry" are collected, matching the filter used in
        // processEntryLinks.
        val linkedTargetIds = selectionEntryLinks.map { it.targetId }.toSet()

        // Process direct selection entries (not covered by entry links)
        processDirectSelectionEntries(resources, availableUnits, roster, force, linkedTargetIds)

        // Process entry links to selection entries
        processEntryLinks(resources, availableUnits, roster, force)

        // Deduplicate by id and name — real entry links replace synthetic ones, otherwise the first occurrence is kept
        val dedupedUnits = deduplicateUnits(availableUnits)

        // Sort by category, then attach the current/max limit counters
        val result = dedupedUnits.sortedBy { it.categoryName }.map { it.withLimit(resources, force, roster) }
        ForcesLog.d("[AddUnitsAudit] execute() DONE — beforeDedup=${availableUnits.size}, afterDedup=${result.size}. By category: ${result.groupBy { it.categoryName }.mapValues { it.value.size }}. Names: ${result.map { it.selectionEntry.name }}")
        return result
    }

    /**
     * Process sharedSelectionEntries that aren't already covered by entry links,
     * then the top-level rootSelectionEntries.
     */
    private fun processDirectSelectionEntries(
            resources: RosterEditingResources,
            availableUnits: MutableList<AvailableUnit>,
            roster: RosterVO? = null,
            force: ForceVO,
            linkedTargetIds: Set<String> = emptySet()
    ) {
        // Get the force entry definition for category filtering
        val forceEntry = findForceEntryById(force, resources)

        for ((entryId, selectionEntry) in resources.sharedSelectionEntries) {
            val tag = "[AddUnitsAudit:${selectionEntry.name}]"
            // Skip if this entry is already covered by an entry link
            if (entryId in linkedTargetIds) continue

            // Skip entries from linked catalogues unless they're import root entries
            if (resources.isFromLinkedCatalogue(entryId) && !resources.isImportRootEntry(entryId)) {
                continue
            }

            // Skip nested selection entries - they should only be accessible
            // through their parent entries, not as top-level units
            if (!resources.isTopLevelEntry(entryId)) {
                continue
            }

            // Skip entries with unreferenced game-system IDs (internal game mechanics like "Show/Hide Options")
            // But allow them if they have a min constraint making them mandatory for force organization
            val hasMandatoryConstraint = selectionEntry.constraints?.any { constraint ->
                constraint.type == "min" &&
                (constraint.value.toDoubleOrNull()?.toInt() ?: 0) >= 1 &&
                (constraint.scope == "roster" || constraint.scope == "force" || constraint.scope == "parent")
            } ?: false
            if (resources.isUnreferencedGameSystemEntry(entryId) && !hasMandatoryConstraint) {
                // Logging is limited to this one name, but the skip applies to every unreferenced
                // entry.
                if (selectionEntry.name == "Show/Hide Options") {
                    ForcesLog.d("$tag SKIPPED: unreferenced game-system entry without mandatory min constraint (scopes: ${selectionEntry.constraints?.map { "${it.type}=${it.value} scope=${it.scope}" }})")
                }
                continue
            }

            // Audit guard 1 — isUnitEntry
            val isUnit = isUnitEntry(selectionEntry, isFromRootEntries = false)
            ForcesLog.d("$tag [shared] isUnitEntry=$isUnit")
            if (!isUnit) continue

            // This runs only for units and before the visibility check, so hidden units also have
            // their costs rewritten in resources.
            resolveCostsFromModifiers(selectionEntry, resources)

            // Audit guard 2 — isSelectionEntryVisible
            val visible = isSelectionEntryVisible(selectionEntry, resources, roster, force)
            ForcesLog.d("$tag [shared] isSelectionEntryVisible=$visible")
            if (!visible) continue

            // Create a synthetic entryLink for compatibility
            val syntheticEntryLink = createSyntheticEntryLink(selectionEntry)

            // Audit guard 3 — isSelectionAllowedInForce
            val allowedInForce = isSelectionAllowedInForce(syntheticEntryLink, selectionEntry, roster)
            ForcesLog.d("$tag [shared] isSelectionAllowedInForce=$allowedInForce")
            if (!allowedInForce) continue

            // Audit guard 4 — isCategoryAvailable
            val categoryAvailable = isCategoryAvailable(selectionEntry, force, forceEntry, resources, roster)
            ForcesLog.d("$tag [shared] isCategoryAvailable=$categoryAvailable (forceEntry='${forceEntry?.name}')")
            if (!categoryAvailable) continue

            // Get category from selectionEntry's primary category links
            val categoryName = getCategoryNameForEntry(selectionEntry, resources) ?: "Uncategorized"
            // Costs must be resolved from modifiers before this call. resolveChildModelCosts
            // returns null as soon as the entry has a positive direct cost, so the order decides
            // which source is shown. The synthetic link sets no costs, so this always falls
            // through to the child-model path.
            val costs = resolveDisplayCosts(syntheticEntryLink, selectionEntry)
            ForcesLog.d("$tag [shared] ADDED to available units under category='$categoryName'")
            availableUnits.add(
                    AvailableUnit(
                            entryLink = syntheticEntryLink,
                            selectionEntry = selectionEntry,
                            categoryName = categoryName,
                            resolvedCosts = costs
                    )
            )
        }

        // Also process rootSelectionEntries that represent the selectable unit hierarchy
        for ((entryId, selectionEntry) in resources.rootSelectionEntries) {
            val tag = "[AddUnitsAudit:${selectionEntry.name}]"
            // Only process entries that are top-level entries
            if (!resources.isTopLevelEntry(entryId)) {
                ForcesLog.d("$tag [root] SKIPPED: not a top-level entry")
                continue
            }

            // Audit guard 1 — isUnitEntry (isFromRootEntries=true)
            val isUnit = isUnitEntry(selectionEntry, isFromRootEntries = true)
            ForcesLog.d("$tag [root] isUnitEntry=$isUnit")
            if (!isUnit) continue

            resolveCostsFromModifiers(selectionEntry, resources)

            // Audit guard 2 — isSelectionEntryVisible
            val visible = isSelectionEntryVisible(selectionEntry, resources, roster, force)
            ForcesLog.d("$tag [root] isSelectionEntryVisible=$visible")
            if (!visible) continue

            // Create a synthetic entryLink for compatibility
            val syntheticEntryLink = createSyntheticEntryLink(selectionEntry)

            // Audit guard 3 — isSelectionAllowedInForce
            val allowedInForce = isSelectionAllowedInForce(syntheticEntryLink, selectionEntry, roster)
            ForcesLog.d("$tag [root] isSelectionAllowedInForce=$allowedInForce")
            if (!allowedInForce) continue

            // Audit guard 4 — isCategoryAvailable
            val categoryAvailable = isCategoryAvailable(selectionEntry, force, forceEntry, resources, roster)
            ForcesLog.d("$tag [root] isCategoryAvailable=$categoryAvailable (forceEntry='${forceEntry?.name}')")
            if (!categoryAvailable) continue

            // Get category from selectionEntry's primary category links
            val categoryName = getCategoryNameForEntry(selectionEntry, resources) ?: "Uncategorized"
            val costs = resolveDisplayCosts(syntheticEntryLink, selectionEntry)
            ForcesLog.d("$tag [root] ADDED to available units under category='$categoryName'")
            availableUnits.add(
                    AvailableUnit(
                            entryLink = syntheticEntryLink,
                            selectionEntry = selectionEntry,
                            categoryName = categoryName,
                            resolvedCosts = costs
                    )
            )
        }
    }

    private fun processEntryLinks(
            resources: RosterEditingResources,
            availableUnits: MutableList<AvailableUnit>,
            roster: RosterVO?,
            force: ForceVO
    ) {
        // Get the force entry definition for category filtering
        val forceEntry = findForceEntryById(force, resources)

        // Build virtual category map for regiment leaders
        val virtualCategoryMap = buildVirtualCategoryMap(force, resources)

        ForcesLog.d("[AddUnitsAudit] processEntryLinks: rootSelectionEntryLinks.size=${resources.rootSelectionEntryLinks.size}, forceEntry='${forceEntry?.name}'")
        val selectionEntryLinks = resources.rootSelectionEntryLinks.values.filter { entryLink ->
            val isNested = resources.isNestedEntryLink(entryLink.id)
            // Links whose target cannot be resolved are dropped here, before any visibility
            // modifiers are evaluated.
            val hasTarget = resources.getSelectionEntry(entryLink.targetId) != null
            val pass = !isNested && entryLink.type == "selectionEntry" && hasTarget
            if (!pass) ForcesLog.d("[AddUnitsAudit:EL:${entryLink.name}] [preFilter] REJECTED — isNested=$isNested, type=${entryLink.type}, targetFound=$hasTarget")
            pass
        }
        ForcesLog.d("[AddUnitsAudit] processEntryLinks: selectionEntryTypeLinks.size=${selectionEntryLinks.size} (of ${resources.rootSelectionEntryLinks.size} root entryLinks)")

        val visibleLinks = selectionEntryLinks.filter { entryLink ->
            val pass = isEntryLinkVisible(entryLink, resources, roster, force, virtualCategoryMap)
            if (!pass) ForcesLog.d("[AddUnitsAudit:EL:${entryLink.name}] [preFilter] REJECTED — isEntryLinkVisible=false")
            pass
        }
        ForcesLog.d("[AddUnitsAudit] processEntryLinks: visibleLinks.size=${visibleLinks.size}")

        for (entryLink in visibleLinks) {
            val selectionEntry = resources.getSelectionEntry(entryLink.targetId)
            val tag = "[AddUnitsAudit:EL:${entryLink.name}]"
            if (selectionEntry == null) {
                ForcesLog.d("$tag SKIPPED: target not found")
                continue
            }

            // Audit guard 1 — isUnitEntry (isFromRootEntries=false)
            val isUnit = isUnitEntry(selectionEntry, isFromRootEntries = false, entryLink = entryLink)
            ForcesLog.d("$tag isUnitEntry(entryLink=non-null)=$isUnit")
            ForcesLog.d("$tag   selectionEntry.type=${selectionEntry.type}")
            ForcesLog.d("$tag   selectionEntry.categoryLinks.primary=${selectionEntry.categoryLinks?.map { it.name + ":" + it.primary }}")
            ForcesLog.d("$tag   selectionEntry.modifiers.setPrimary=${selectionEntry.modifiers?.filter { it.type == "set-primary" && it.field == "category" }?.map { it.value }}")
            ForcesLog.d("$tag   entryLink.categoryLinks.primary=${entryLink.categoryLinks?.map { it.name + ":" + it.primary }}")
            if (!isUnit) continue

            resolveCostsFromModifiers(selectionEntry, resources)

            // Audit guard 2 — isSelectionEntryVisible
            val visible = isSelectionEntryVisible(selectionEntry, resources, roster, force)
            ForcesLog.d("$tag isSelectionEntryVisible=$visible")
            if (!visible) continue

            // Audit guard 3 — isSelectionAllowedInForce
            val allowedInForce = isSelectionAllowedInForce(entryLink, selectionEntry, roster)
            ForcesLog.d("$tag isSelectionAllowedInForce=$allowedInForce")
            if (!allowedInForce) continue

            // Audit guard 4 — isCategoryAvailable
            val categoryAvailable = isCategoryAvailable(selectionEntry, force, forceEntry, resources, roster, entryLink)
            ForcesLog.d("$tag isCategoryAvailable=$categoryAvailable (forceEntry='${forceEntry?.name}')")
            if (!categoryAvailable) continue

            // Determine the category for this entry
            // Priority:
            // 1. set-primary modifier (from entryLink level)
            // 2. set-primary modifier (from selectionEntry level)
            // 3. Primary category from entryLink
            // 4. Primary category from selectionEntry (direct or inherited from children)
            // 5. Any category from selectionEntry
            // 6. Any category from entryLink
            val selectionEntryCategory = getCategoryNameForEntry(selectionEntry, resources)
            val entryLinkCategory = getCategoryNameForEntryLink(entryLink, resources)
            val setPrimaryCategory = getSetPrimaryCategoryForEntryLink(entryLink, resources, roster, force)
            val setPrimaryCategoryFromSelection = getSetPrimaryCategoryFromSelectionEntry(selectionEntry, resources, roster, force)
            val entryLinkHasPrimary = entryLink.categoryLinks?.filterIsInstance<CategoryLinkVO>()?.any { it.primary == "true" } == true
            val selectionEntryHasDirectPrimary = selectionEntry.categoryLinks?.filterIsInstance<CategoryLinkVO>()?.any { it.primary == "true" } == true
            // Also check for inherited primary category from child selection entries
            val selectionEntryHasInheritedPrimary = selectionEntry.selectionEntries?.any { childEntry ->
                childEntry.categoryLinks?.filterIsInstance<CategoryLinkVO>()?.any { it.primary == "true" } == true
            } == true
            val selectionEntryHasPrimary = selectionEntryHasDirectPrimary || selectionEntryHasInheritedPrimary

            // Apply category priority logic
            val categoryName = when {
                // Use set-primary modifier if it exists (from entryLink or selectionEntry)
                setPrimaryCategory != null -> setPrimaryCategory
                setPrimaryCategoryFromSelection != null -> setPrimaryCategoryFromSelection

                // If entryLink has primary category, prefer it over selectionEntry
                entryLinkHasPrimary && entryLinkCategory != null -> entryLinkCategory

                // If selectionEntry has primary category, use it
                selectionEntryHasPrimary && selectionEntryCategory != null -> selectionEntryCategory

                // Otherwise use any available category (prefer selectionEntry)
                else -> selectionEntryCategory ?: entryLinkCategory ?: "Uncategorized"
            }
            val costs = resolveDisplayCosts(entryLink, selectionEntry)
            ForcesLog.d("$tag ADDED to available units under category='$categoryName'")
            availableUnits.add(
                    AvailableUnit(
                            entryLink = entryLink,
                            selectionEntry = selectionEntry,
                            categoryName = categoryName,
                            resolvedCosts = costs
                    )
            )
        }
    }

    private fun deduplicateUnits(units: List<AvailableUnit>): List<AvailableUnit> {
        // LinkedHashMap keeps the position of the first unit seen for each id, even after a
        // replacement. The later stable sortedBy on categoryName therefore keeps that order within
        // each category.
        val seenById   = LinkedHashMap<String, AvailableUnit>()
        val seenByName = LinkedHashMap<String, AvailableUnit>()
        for (unit in units) {
            // Names are compared after trimming and lowercasing, so "Squad " and "squad" collide.
            // The later of the two is dropped even when it is a real link and the kept one is
            // synthetic.
            val nameKey  = unit.selectionEntry.name.trim().lowercase()
            val entryId  = unit.selectionEntry.id
            val existing = seenById[entryId]
            if (existing != null) {
                // Same underlying selection — keep the real BattleScribe link over the synthetic fallback.
                val existingIsSynth = existing.entryLink.id == existing.selectionEntry.id
                val currentIsSynth  = unit.entryLink.id  == unit.selectionEntry.id
                if (existingIsSynth && !currentIsSynth) {
                    ForcesLog.d("[AddUnitsAudit:dedup] '${unit.selectionEntry.name}' (id=$entryId) replaces synthetic duplicate")
                    seenById[entryId] = unit
                    seenByName[nameKey] = unit
                } else {
                    ForcesLog.d("[AddUnitsAudit:dedup] '${unit.selectionEntry.name}' (id=$entryId) DROPPED — duplicate id of already-kept '${existing.selectionEntry.name}'")
                }
            } else if (seenByName[nameKey] != null) {
                // Different id but same display name — keep first, drop the newer one.
                ForcesLog.d("[AddUnitsAudit:dedup] '${unit.selectionEntry.name}' (id=$entryId) DROPPED — name collides with already-kept id=${seenByName[nameKey]?.selectionEntry?.id}")
            } else {
                seenById[entryId]   = unit
                seenByName[nameKey] = unit
            }
        }
        return seenById.values.toList().also { kept ->
            ForcesLog.d("[AddUnitsAudit:dedup] before=${units.size}, after=${kept.size}")
        }
    }

    private fun isUnitEntry(selectionEntry: SelectionEntryVO, isFromRootEntries: Boolean = false, entryLink: EntryLinkVO? = null): Boolean {
        // Check if selectionEntry has primary category link
        val selectionEntryHasPrimary = selectionEntry.categoryLinks?.any { it.primary == "true" } == true

        // Check entryLink's primary category flag
        val entryLinkHasPrimary = entryLink?.categoryLinks?.any { it.primary == "true" } == true

        // Check for set-primary modifier on entryLink modifierGroups
        val entryLinkHasSetPrimaryModifier = entryLink?.modifierGroups?.any { group ->
            group.modifiers?.any { mod ->
                mod.type == "set-primary" && mod.field == "category"
            } == true
        } == true

        // Check for set-primary modifier on entryLink direct modifiers
        val entryLinkHasDirectSetPrimaryModifier = entryLink?.modifiers?.any { mod ->
            mod.type == "set-primary" && mod.field == "category"
        } == true

        // Check for set-primary modifier on selectionEntry modifiers
        val selectionEntryHasSetPrimaryModifier = selectionEntry.modifiers?.any { mod ->
            mod.type == "set-primary" && mod.field == "category"
        } == true
        
        // Check for set-primary modifier on selectionEntry modifierGroups
        val selectionEntryHasSetPrimaryModifierGroup = selectionEntry.modifierGroups?.any { group ->
            group.modifiers?.any { mod ->
                mod.type == "set-primary" && mod.field == "category"
            } == true
        } == true

        // Accept entries with primary category links OR set-primary modifiers
        val hasPrimary =
                selectionEntryHasPrimary || entryLinkHasPrimary ||
                        entryLinkHasSetPrimaryModifier || entryLinkHasDirectSetPrimaryModifier ||
                        selectionEntryHasSetPrimaryModifier || selectionEntryHasSetPrimaryModifierGroup

        // The result is always false unless some primary marker exists. This covers a primary link
        // or a set-primary modifier on either the link or the entry. Upgrades with a parent-scoped
        // constraint are also rejected when no entry link is supplied.
        if (selectionEntry.type == "upgrade") {
            // Reject upgrades with scope="parent" constraints that aren't reached through an entry link - they're child upgrades
            val hasParentScopeConstraint = selectionEntry.constraints?.any { it.scope == "parent" } == true
            // Both direct-entry loops call this without a link, so such upgrades only ever appear
            // through processEntryLinks.
            if (hasParentScopeConstraint && entryLink == null) {
                return false
            }
            
            // Reject upgrades that aren't from root entries and don't have primary category
            if (!isFromRootEntries && !hasPrimary) {
                // Only allow if it has constraints
                val hasConstraints = !selectionEntry.constraints.isNullOrEmpty()

                if (!hasConstraints) {
                    return false
                }
            }
        }

        return hasPrimary
    }

    /**
     * Only id, name, type and targetId are set here. This link therefore brings no constraints,
     * category links, modifiers or costs of its own, and every check that receives it sees only
     * the selection entry's data.
     */
    private fun createSyntheticEntryLink(selectionEntry: SelectionEntryVO): EntryLinkVO {
        return EntryLinkVO().apply {
            id = selectionEntry.id
            name = selectionEntry.name
            type = "selectionEntry"
            targetId = selectionEntry.id
        }
    }

    /**
     * Some catalogues encode a unit's points cost as "set" modifiers whose field is a
     * cost type ID instead of a direct `<cost>` element. This function resolves the lowest
     * positive value per cost type into standard costs on the SelectionEntryVO so the
     * rest of the pipeline works.
     *
     * Only runs when the entry has no costs with value > 0 already.
     */
    private fun resolveCostsFromModifiers(
        selectionEntry: SelectionEntryVO,
        resources: RosterEditingResources
    ) {
        val existingCosts = selectionEntry.costs
        // This mutates the selection entry held by resources, so the change persists across calls
        // and across later screens. It returns early once any cost parses to more than 0, which
        // makes a second call on the same entry a no-op. Costs of "0" or non-numeric values do not
        // stop it.
        if (!existingCosts.isNullOrEmpty() && existingCosts.any { (it.value.toDoubleOrNull() ?: 0.0) > 0.0 }) return

        val costTypes = resources.gameSystem?.costTypes ?: return
        // If two cost types share an id, the later name wins in this map.
        val costTypeIds  = costTypes.associate { it.id to it.name }

        // Find ALL modifiers with type="set" that target a known cost type ID
        val costModifiers = selectionEntry.modifiers
            ?.filter { it.type == "set" && it.field in costTypeIds }
            ?: return

        if (costModifiers.isEmpty()) return

        // Group by field (costTypeId) so we can pick the minimum per type
        val byFieldId = costModifiers.groupBy { it.field }
        val resolvedCosts = byFieldId.entries.mapNotNull { (typeId, mods) ->
            val minVal = mods.mapNotNull { it.value.toDoubleOrNull()?.toInt() }
                .filter { it > 0 }
                .minOrNull() ?: return@mapNotNull null
            CostVO().also {
                it.name   = costTypeIds[typeId] ?: ""
                it.typeId = typeId
                it.value  = minVal.toString()
            }
        }
        // The whole costs list is replaced. Cost types that had no positive set modifier lose any
        // entry they had before, even a zero-valued one.
        if (resolvedCosts.isNotEmpty()) selectionEntry.costs = ArrayList(resolvedCosts)
    }

    /**
     * Resolve cost for display in the Add Units screen.
     *
     * Pick the link's direct cost when present; otherwise fall back to the aggregated
     * cost of the entry's child `model`s.
     */
    private fun resolveDisplayCosts(
        entryLink: EntryLinkVO,
        selectionEntry: SelectionEntryVO
    ): ArrayList<CostVO>? {
        val linkCosts = entryLink.costs
        // The link's full cost list is copied, zero entries included, but only when at least one
        // value is positive. Otherwise the child models decide.
        if (!linkCosts.isNullOrEmpty() && linkCosts.any { (it.value.toDoubleOrNull() ?: 0.0) > 0.0 }) {
            return ArrayList(linkCosts)
        }
        return resolveChildModelCosts(selectionEntry)
    }

    /**
     * If the selectionEntry has no direct cost > 0 but contains one or more
     * model-typed children, derive the displayed cost from the sum of those children's
     * costs, each multiplied by its highest parent-scoped min constraint (default 1).
     */
    private fun resolveChildModelCosts(selectionEntry: SelectionEntryVO): ArrayList<CostVO>? {
        // Null here means "show nothing derived". It happens when the entry already has a positive
        // cost, has no children, or its model children contribute no positive cost.
        val directCosts = selectionEntry.costs
        if (!directCosts.isNullOrEmpty() && directCosts.any { (it.value.toDoubleOrNull() ?: 0.0) > 0.0 }) {
            return null
        }

        val children = selectionEntry.selectionEntries ?: return null
        val models = children.filter { it.type == "model" }

        val totals = linkedMapOf<String, Double>()
        val names  = linkedMapOf<String, String>()
        for (model in models) {
            val costs = model.costs ?: continue
            // A model is multiplied by the largest parent-scoped min constraint, or by 1 if it has
            // none. A min of "0" makes that model add nothing. For example, models costing 20
            // (mins 3 and 5) and 40 (no min) give 20×5 + 40×1 = 140.
            val minCount = model.constraints
                ?.filter { it.type == "min" && it.scope == "parent" }
                ?.mapNotNull { it.value.toDoubleOrNull()?.toInt() }
                ?.maxOrNull() ?: 1
            for (cost in costs) {
                val v = cost.value.toDoubleOrNull() ?: 0.0
                if (v <= 0.0) continue
                // Totals are kept per cost type id. When several models report the same type, the
                // last one seen supplies the name.
                totals[cost.typeId] = (totals[cost.typeId] ?: 0.0) + v * minCount
                names[cost.typeId] = cost.name
            }
        }
        if (totals.isEmpty()) return null

        return ArrayList(totals.map { (typeId, total) ->
            CostVO().also {
                it.name   = names[typeId] ?: ""
                it.typeId = typeId
                // The summed double is truncated, so a total of 52.5 is shown as 52.
                it.value  = total.toInt().toString()
            }
        })
    }

    private fun getCategoryNameForEntry(
            selectionEntry: SelectionEntryVO,
            resources: RosterEditingResources
    ): String? {
        // Links that point back at the entry's own id are ignored for naming.
        val categoryLinks = selectionEntry.categoryLinks?.filterIsInstance<CategoryLinkVO>()?.filter { it.targetId != selectionEntry.id }

        // First try to find a primary category
        val primaryLink = categoryLinks?.firstOrNull { it.primary == "true" }
        if (primaryLink != null) {
            val category = resources.getCategoryEntry(primaryLink.targetId)
            // A category entry's name is preferred. The link's own name is used only when the id
            // does not resolve and the name is non-empty.
            category?.name?.let { return it }
            // If category not found by ID, use the link name
            if (!primaryLink.name.isNullOrEmpty()) return primaryLink.name
        }

        // If no primary category, check if any child selectionEntry has a primary category
        val childPriorityCategory = getChildPrimaryCategoryName(selectionEntry, resources)
        if (childPriorityCategory != null) {
            return childPriorityCategory
        }

        // Otherwise use the first available category link
        if (categoryLinks != null && categoryLinks.isNotEmpty()) {
            val link = categoryLinks.first()
            val category = resources.getCategoryEntry(link.targetId)
            return category?.name ?: link.name
        }
        return null
    }
    
    /**
     * Check child selectionEntries for primary category, prioritizing Epic Hero and Character.
     */
    private fun getChildPrimaryCategoryName(
            selectionEntry: SelectionEntryVO,
            resources: RosterEditingResources
    ): String? {
        // The first pass returns the first child whose primary category is either name, in child
        // order. It does not prefer "Epic Hero" over "Character". Names must match the category
        // entry's name exactly.
        val priorityCategories = setOf("Epic Hero", "Character")
        
        val childEntries = selectionEntry.selectionEntries ?: return null
        
        // First pass: look for priority categories
        for (childEntry in childEntries) {
            val childLinks = childEntry.categoryLinks?.filterIsInstance<CategoryLinkVO>()
            val primaryLink = childLinks?.firstOrNull { it.primary == "true" }
            if (primaryLink != null) {
                val category = resources.getCategoryEntry(primaryLink.targetId)
                val categoryName = category?.name
                if (categoryName != null && categoryName in priorityCategories) {
                    ForcesLog.d("    Found priority category '$categoryName' from child '${childEntry.name}'")
                    return categoryName
                }
            }
        }
        
        // Second pass: return any primary category from a child
        for (childEntry in childEntries) {
            val childLinks = childEntry.categoryLinks?.filterIsInstance<CategoryLinkVO>()
            val primaryLink = childLinks?.firstOrNull { it.primary == "true" }
            if (primaryLink != null) {
                val category = resources.getCategoryEntry(primaryLink.targetId)
                val categoryName = category?.name
                if (categoryName != null) {
                    ForcesLog.d("    Found category '$categoryName' from child '${childEntry.name}'")
                    return categoryName
                }
            }
        }
        
        return null
    }

    private fun getCategoryNameForEntryLink(
            entryLink: EntryLinkVO,
            resources: RosterEditingResources
    ): String? {
        val links = entryLink.categoryLinks?.filterIsInstance<CategoryLinkVO>()

        // First try to find a primary category link
        val primaryLink = links?.firstOrNull { it.primary == "true" }
        // Same order as for selection entries, but without the child lookup or the self-id filter.
        if (primaryLink != null) {
            val category = resources.getCategoryEntry(primaryLink.targetId)
            if (category != null) return category.name
            // If category not found by ID, use the link name
            if (!primaryLink.name.isNullOrEmpty()) return primaryLink.name
        }

        // Otherwise use the first available category link
        if (links != null && links.isNotEmpty()) {
            val link = links.first()
            val category = resources.getCategoryEntry(link.targetId)
            return category?.name ?: link.name
        }
        return null
    }

    private fun getSetPrimaryCategoryForEntryLink(
            entryLink: EntryLinkVO,
            resources: RosterEditingResources,
            roster: RosterVO?,
            force: ForceVO
    ): String? {
        val categoryId = setPrimaryCategoryIdForEntryLink(entryLink, resources, roster, force)
            ?: return null
        // A set-primary id with no matching category entry yields null. The display priority then
        // moves on to the next source, while isCategoryAvailable still uses the raw id.
        val category = resources.getCategoryEntry(categoryId)
        if (category != null) {
            ForcesLog.d("    [getSetPrimaryCategoryForEntryLink] Applied set-primary modifier: ${category.name} (id=$categoryId)")
            return category.name
        }
        return null
    }

    private fun setPrimaryCategoryIdForEntryLink(
            entryLink: EntryLinkVO,
            resources: RosterEditingResources,
            roster: RosterVO?,
            force: ForceVO
    ): String? {
        // Debug logging for specific Knight units
        val isDebugUnit = entryLink.name.contains("Knight", ignoreCase = true) || 
                         entryLink.name.contains("Cerastus", ignoreCase = true) ||
                         entryLink.name.contains("Acastus", ignoreCase = true)
        
        if (isDebugUnit) {
            ForcesLog.d("\n🔎 [getSetPrimaryCategoryForEntryLink] Evaluating: ${entryLink.name}")
            ForcesLog.d("  Force: ${force.name} (catalogueId: ${force.catalogueId})")
            ForcesLog.d("  Roster forces: ${roster?.forces?.map { it.name }}")
        }
        
        val context = ModifierEvaluator.CatalogueContext(roster, force, resources)

        // Check modifier groups for set-primary modifiers; the first applicable one wins
        val setPrimaryCategoryIdFromGroups = entryLink.modifierGroups?.firstNotNullOfOrNull { modifierGroup ->
            if (isDebugUnit) {
                ForcesLog.d("  Checking modifierGroup with ${modifierGroup.conditions?.size ?: 0} conditions, ${modifierGroup.modifiers?.size ?: 0} modifiers")
            }
            
            val shouldApply = shouldApplyModifierGroup(modifierGroup, context)
            if (isDebugUnit) {
                ForcesLog.d("    Group conditions met: $shouldApply")
            }
            
            if (!shouldApply) {
                null
            } else {
                modifierGroup.modifiers?.firstNotNullOfOrNull { modifier ->
                    if (modifier.type == "set-primary" && modifier.field == "category") {
                        if (isDebugUnit) {
                            ForcesLog.d("    Found set-primary modifier: value=${modifier.value}")
                            ForcesLog.d("    Modifier has ${modifier.conditions?.size ?: 0} conditions")
                            modifier.conditions?.forEach { cond ->
                                ForcesLog.d("      condition: type=${cond.type}, scope=${cond.scope}, childId=${cond.childId}")
                            }
                        }
                        // Check individual modifier conditions
                        val modifierApplies = modifierEvaluator.shouldApplyModifier(modifier, context)
                        if (isDebugUnit) {
                            ForcesLog.d("    Modifier shouldApply: $modifierApplies")
                        }
                        if (modifierApplies) modifier.value else null
                    } else {
                        null
                    }
                }
            }
        }
        
        // Check non-group modifiers
        val setPrimaryCategoryIdFromDirect = entryLink.modifiers?.firstNotNullOfOrNull { modifier ->
            if (modifier.type == "set-primary" && modifier.field == "category") {
                if (isDebugUnit) {
                    ForcesLog.d("  Found direct set-primary modifier: value=${modifier.value}")
                    ForcesLog.d("    Modifier has ${modifier.conditions?.size ?: 0} conditions")
                    modifier.conditions?.forEach { cond ->
                        ForcesLog.d("      condition: type=${cond.type}, scope=${cond.scope}, childId=${cond.childId}")
                    }
                }
                val modifierApplies = modifierEvaluator.shouldApplyModifier(modifier, context)
                if (isDebugUnit) {
                    ForcesLog.d("    Modifier shouldApply: $modifierApplies")
                }
                if (modifierApplies) modifier.value else null
            } else {
                null
            }
        }

        // Group modifiers take precedence over direct ones
        val specificCategory = setPrimaryCategoryIdFromGroups ?: setPrimaryCategoryIdFromDirect

        if (isDebugUnit) {
            ForcesLog.d("  Final setPrimaryCategoryId: $specificCategory")
        }
        return specificCategory
    }

    private fun getSetPrimaryCategoryFromSelectionEntry(
            selectionEntry: SelectionEntryVO,
            resources: RosterEditingResources,
            roster: RosterVO?,
            force: ForceVO
    ): String? {
        val categoryId = setPrimaryCategoryIdFromSelectionEntry(selectionEntry, resources, roster, force)
        return categoryId?.let { resources.getCategoryEntry(it)?.name }
    }

    private fun setPrimaryCategoryIdFromSelectionEntry(
            selectionEntry: SelectionEntryVO,
            resources: RosterEditingResources,
            roster: RosterVO?,
            force: ForceVO
    ): String? {
        val context = ModifierEvaluator.CatalogueContext(roster, force, resources)

        // First check modifierGroups
        val fromGroups = selectionEntry.modifierGroups?.firstNotNullOfOrNull { modifierGroup ->
            if (!shouldApplyModifierGroup(modifierGroup, context)) {
                null
            } else {
                modifierGroup.modifiers?.firstNotNullOfOrNull { modifier ->
                    if (modifier.type == "set-primary" && modifier.field == "category" &&
                            modifierEvaluator.shouldApplyModifier(modifier, context)) modifier.value else null
                }
            }
        }

        // Then check direct modifiers
        val fromDirect = selectionEntry.modifiers?.firstNotNullOfOrNull { modifier ->
            if (modifier.type == "set-primary" && modifier.field == "category" &&
                    modifierEvaluator.shouldApplyModifier(modifier, context)) modifier.value else null
        }

        return fromGroups ?: fromDirect
    }

    private fun shouldApplyModifierGroup(
            modifierGroup: ModifierGroupVO,
            context: ModifierEvaluator.CatalogueContext
    ): Boolean {
        // The group's type decides how its conditions combine, so an "or" group needs only one
        return modifierEvaluator.shouldApplyModifierGroup(modifierGroup, context)
    }

    private fun isSelectionAllowedInForce(
            entryLink: EntryLinkVO,
            selectionEntry: SelectionEntryVO,
            roster: RosterVO?
    ): Boolean {
        // If no roster or no roster forces exist yet, allow all selections
        if (roster == null || roster.forces.isNullOrEmpty()) {
            ForcesLog.d("      [ForceCheck] No roster - allowing ${selectionEntry.name}")
            return true
        }

        // Get constraints from both entryLink and selectionEntry
        val allConstraints =
                (entryLink.constraints?.filterIsInstance<ConstraintVO>() ?: emptyList()) +
                        (selectionEntry.constraints?.filterIsInstance<ConstraintVO>() ?: emptyList())

        if (allConstraints.isEmpty()) {
            ForcesLog.d("      [ForceCheck] No constraints - allowing ${selectionEntry.name}")
            return true
        }

        ForcesLog.d("      [ForceCheck] Checking ${selectionEntry.name} (${allConstraints.size} constraints)")
        
        // Look for constraints with force-specific scopes.
        // If a constraint has a scope that's a force entry ID, the unit can only be added
        // to that specific force
        val forceSpecificConstraints =
                allConstraints.filter { constraint ->
                    // Check if the scope is a force entry ID (not a standard scope keyword)
                    val isForceSpecific = constraint.scope !in SCOPE_KEYWORDS &&
                            constraint.scope.isNotEmpty()
                    if (isForceSpecific) {
                        ForcesLog.d("        → Found force-specific constraint: scope=${constraint.scope}")
                    }
                    isForceSpecific
                }

        if (forceSpecificConstraints.isNotEmpty()) {
            // Check if the current roster force matches any of the force-specific constraints
            val rosterForceIds = roster.forces?.map { it.entryId }.orEmpty()
            ForcesLog.d("        Current roster force IDs: ${rosterForceIds.joinToString()}")
            
            val hasMatchingForce =
                    forceSpecificConstraints.any { constraint ->
                        // Match when a roster force's entry ID contains the constraint scope
                        val matches = rosterForceIds.any { it.contains(constraint.scope) }
                        ForcesLog.d("          Checking constraint scope=${constraint.scope}: match=$matches")
                        matches
                    }
            
            if (!hasMatchingForce) {
                ForcesLog.d("        → BLOCKED: No matching force for constraints")
                return false // Block if no matching force found
            }
            ForcesLog.d("        → ALLOWED: Force matches constraints")
        }

        return true
    }

    private fun isSelectionEntryVisible(
            selectionEntry: SelectionEntryVO,
            resources: RosterEditingResources,
            roster: RosterVO?,
            force: ForceVO,
            entryCategoryIds: Set<String> = emptySet()
    ): Boolean {
        // Only the exact string "true" hides the entry at the start. Any other value, or null,
        // starts it as visible.
        var isHidden = selectionEntry.hidden == "true"

        ForcesLog.d("  [SelectionEntry Visibility] Checking: ${selectionEntry.name}")
        ForcesLog.d("    Base hidden: $isHidden")
        ForcesLog.d("    Modifiers count: ${selectionEntry.modifiers?.size ?: 0}")

        // Apply the entry's own "hidden" modifiers
        selectionEntry.modifiers?.forEachIndexed { index, modifier ->
            if (modifier.field == "hidden" && modifier.affects.isNullOrBlank()) {
                ForcesLog.d("    [Modifier #$index] type=${modifier.type}, value=${modifier.value}, field=${modifier.field}")
                val context =
                        ModifierEvaluator.CatalogueContext(roster, force, resources, entryCategoryIds)
                if (modifierEvaluator.shouldApplyModifier(modifier, context)) {
                    val currentValue = if (isHidden) "true" else "false"
                    val newValue = modifierEvaluator.applyModifierToValue(modifier, currentValue)
                    isHidden = newValue == "true"
                }
            }
        }

        return !isHidden
    }

    private fun isEntryLinkVisible(
            entryLink: EntryLinkVO,
            resources: RosterEditingResources,
            roster: RosterVO?,
            force: ForceVO,
            virtualCategoryMap: Map<String, Set<String>> = emptyMap()
    ): Boolean {
        var isHidden = entryLink.hidden == "true"
        
        ForcesLog.d("  [GetAvailableUnits] Checking visibility for entryLink: ${entryLink.name} (id=${entryLink.id})")
        ForcesLog.d("    Base hidden attribute: $isHidden")
        ForcesLog.d("    Modifiers count: ${entryLink.modifiers?.size ?: 0}")

        // Collect the category IDs used when evaluating modifier conditions, then apply the link's own "hidden" modifiers
        val entryCategoryIds =
                collectEntryCategoryIds(entryLink, resources, virtualCategoryMap, roster, force)
        entryLink.modifiers?.forEachIndexed { index, modifier ->
            if (modifier.field == "hidden" && modifier.affects.isNullOrBlank()) {
                ForcesLog.d("    [Modifier #$index] type=${modifier.type}, value=${modifier.value}, field=${modifier.field}")
                val context =
                        ModifierEvaluator.CatalogueContext(roster, force, resources, entryCategoryIds)
                modifier.conditions?.forEach {
                    ForcesLog.d("      Direct condition: type=${it.type}, field=${it.field}, scope=${it.scope}, childId=${it.childId}, value=${it.value}")
                }
                modifier.conditionGroups?.forEach { group ->
                    ForcesLog.d("      Condition group: type=${group.type}")
                    group.conditions?.forEach {
                        ForcesLog.d("        → type=${it.type}, field=${it.field}, scope=${it.scope}, childId=${it.childId}, value=${it.value}")
                    }
                }
                val shouldApply = modifierEvaluator.shouldApplyModifier(modifier, context)
                ForcesLog.d("    [Modifier #$index] shouldApply=$shouldApply")
                if (shouldApply) {
                    val currentValue = if (isHidden) "true" else "false"
                    val newValue = modifierEvaluator.applyModifierToValue(modifier, currentValue)
                    val wasHidden = isHidden
                    isHidden = newValue == "true"
                    ForcesLog.d("    [Modifier #$index] APPLIED: $currentValue → $newValue (isHidden: $wasHidden → $isHidden)")
                } else {
                    ForcesLog.d("    [Modifier #$index] NOT APPLIED (conditions not met)")
                }
            }
        }
        
        val finalVisibility = !isHidden
        ForcesLog.d("  [GetAvailableUnits] Final visibility for ${entryLink.name}: isHidden=$isHidden, visible=$finalVisibility")

        return finalVisibility
    }

    private fun isCategoryAvailable(
            selectionEntry: SelectionEntryVO,
            force: ForceVO,
            forceEntry: ForceEntryVO?,
            resources: RosterEditingResources,
            roster: RosterVO?,
            entryLink: EntryLinkVO? = null
    ): Boolean {
        // Resolve the unit's primary category id in priority order:
        //   1. set-primary modifier on the entry link.
        //   2. set-primary modifier on the selection entry.
        //   3. static primary categoryLink on entry link, then selection entry.
        // Without any primary category the unit is allowed.
        val staticPrimary =
            entryLink?.categoryLinks?.filterIsInstance<CategoryLinkVO>()?.find { it.primary == "true" }
                ?: selectionEntry.categoryLinks?.filterIsInstance<CategoryLinkVO>()?.find { it.primary == "true" }

        // The category id is chosen as follows: the link's set-primary first, then the entry's
        // set-primary, then a static primary link. Unlike the display path, a set-primary id is
        // used here even when no category entry exists for it. An entry with no primary of any
        // kind is always allowed.
        val categoryId =
            entryLink?.let {
                setPrimaryCategoryIdForEntryLink(
                    it,
                    resources,
                    roster,
                    force
                )
            }
                ?: setPrimaryCategoryIdFromSelectionEntry(
                    selectionEntry,
                    resources,
                    roster,
                    force
                )
                ?: staticPrimary?.targetId
                ?: return true

        val category = resources.getCategoryEntry(categoryId)
        // The name is used only in log lines. It falls back to the link name and then to the raw
        // id.
        val categoryName = category?.name ?: staticPrimary?.name ?: categoryId

        // Check force entry's category allowances
        // ForceEntry.categoryLinks defines which categories this force can use.
        // If the force entry is unknown or has no category links, allow all categories.
        val forceEntryCategories = forceEntry?.categoryLinks?.filterIsInstance<CategoryLinkVO>()
        val categoryLinkForForce = forceEntryCategories?.find { it.targetId == categoryId }
        // Categories are allowed if the force entry is unknown or lists no category links at all.
        // A force entry that lists some categories but not this one blocks the unit.
        if (categoryLinkForForce == null) {
            if (forceEntry != null && !forceEntryCategories.isNullOrEmpty()) {
                ForcesLog.d("    [CategoryConstraint] BLOCKED ${selectionEntry.name}: category '$categoryName' not in force entry's allowed categories")
                return false
            }
            return true
        }

        // Get the unit constraint for this category
        val constraint =
            categoryLinkForForce.constraints?.filterIsInstance<ConstraintVO>()?.firstOrNull {
                // Only the first max constraint counting selections (blank field or "selections")
                // limits the category. Without one, the category is unlimited.
                it.type == "max" && (it.field.isNullOrBlank() || it.field == "selections")
            }
                ?: return true

        // Check for modifiers on the category link that affect the constraint
        var effectiveMaxValue = constraint.value.toDoubleOrNull()?.toInt() ?: Int.MAX_VALUE

        // Check modifiers in the category link
        categoryLinkForForce.modifiers?.forEach { modifier ->
            if (modifier.field == constraint.id) {
                // Check if modifier conditions are met
                val context = ModifierEvaluator.CatalogueContext(roster, force, resources)
                if (modifierEvaluator.shouldApplyModifier(modifier, context)) {
                    when (modifier.type) {
                        "set" -> {
                            effectiveMaxValue = modifier.value.toDoubleOrNull()?.toInt() ?: effectiveMaxValue
                            ForcesLog.d("      [CategoryConstraint] Applied set modifier: =$effectiveMaxValue")
                        }
                        "increment" -> {
                            // Use applyModifierToValue which handles increment properly
                            val currentMax = effectiveMaxValue.toString()
                            val modifiedValue = modifierEvaluator.applyModifierToValue(modifier, currentMax, context)
                            val newValue = modifiedValue.toDoubleOrNull()?.toInt() ?: effectiveMaxValue
                            val oldMax = effectiveMaxValue
                            effectiveMaxValue = newValue
                            val delta = effectiveMaxValue - oldMax
                            ForcesLog.d("      [CategoryConstraint] Applied increment modifier: +$delta (new max: $effectiveMaxValue)")
                        }
                    }
                }
            }
        }

        // Count how many selections in roster already have this category
        val categorySelectionCount =
                force.selections?.count { selection ->
                    selection.categories?.any { it.entryId == categoryId } == true
                } ?: 0

        // The check is a strict less-than. With a current count of 2 and a max of 3 the unit is
        // allowed; with a max of 0 it never is.
        val canAdd = categorySelectionCount < effectiveMaxValue
        ForcesLog.d("    [CategoryConstraint] $categoryName: current=$categorySelectionCount, max=$effectiveMaxValue, available=$canAdd")
        return canAdd
    }

    /**
     * The catalogue is searched before the game system. It is wrapped in an ArrayList to fit the
     * recursive helper's parameter type.
     */
    private fun findForceEntryById(force: ForceVO, resources: RosterEditingResources): ForceEntryVO? {
        // Try catalogue's force entries first
        resources.catalogue?.forceEntries?.let { entries ->
            findForceEntryByIdRecursive(ArrayList(entries), force.entryId)?.let { return it }
        }

        // Search in game system's force entries (recursively)
        return findForceEntryByIdRecursive(resources.gameSystem?.forceEntries, force.entryId)
    }

    /**
     * Recursively search for a force entry by ID in a list of force entries.
     * Force entries can contain nested forceEntries for hierarchical detachment structures.
     */
    private fun findForceEntryByIdRecursive(forceEntries: ArrayList<ForceEntryVO>?, targetId: String): ForceEntryVO? {
        if (forceEntries == null) return null

        // The search is depth-first, with each parent checked before its nested entries. The first
        // id match wins.
        for (forceEntry in forceEntries) {
            if (forceEntry.id == targetId) {
                return forceEntry
            }

            // Recursively search in nested force entries
            findForceEntryByIdInArray(forceEntry.forceEntries, targetId)?.let { return it }
        }

        return null
    }

    /**
     * Recursively search for a force entry by ID in an array of force entries.
     */
    private fun findForceEntryByIdInArray(forceEntries: Array<ForceEntryVO>?, targetId: String): ForceEntryVO? {
        if (forceEntries == null) return null

        for (forceEntry in forceEntries) {
            if (forceEntry.id == targetId) {
                return forceEntry
            }

            // Recursively search in nested force entries
            findForceEntryByIdInArray(forceEntry.forceEntries, targetId)?.let { return it }
        }

        return null
    }

    /**
     * Collect all category IDs that apply to an entry link, including:
     * 1. Direct category links on the entry link
     * 2. Category links from the underlying selection entry
     * 3. Dynamic category modifications (self-affecting modifiers like "add category X")
     * 4. Virtual categories granted through the regiment leader
     */
    private fun collectEntryCategoryIds(
            entryLink: EntryLinkVO,
            resources: RosterEditingResources,
            virtualCategoryMap: Map<String, Set<String>>,
            roster: RosterVO? = null,
            force: ForceVO? = null
    ): Set<String> {
        val categories = mutableSetOf<String>()

        // Add direct category links on entry link
        entryLink.categoryLinks?.filterIsInstance<CategoryLinkVO>()?.forEach { categories.add(it.targetId) }

        // Add category links from the underlying selection entry
        resources.getSelectionEntry(entryLink.targetId)?.let { selectionEntry ->
            selectionEntry.categoryLinks?.filterIsInstance<CategoryLinkVO>()?.forEach { categories.add(it.targetId) }
        }

        // Apply dynamic category modifications (self-affecting modifiers)
        // The modifier is on the entry itself with affects="" and adds a category
        if (force != null) {
            val context = ModifierEvaluator.CatalogueContext(roster, force, resources, categories)
            // Only add-category modifiers inside modifierGroups with an empty affects are
            // considered here. Direct modifiers on the link are not, and a group's own conditions
            // decide whether all of its add modifiers apply.
            entryLink.modifierGroups?.forEach { modifierGroup ->
                val dynamicCategoryModifiers = modifierGroup.modifiers?.filter { modifier ->
                    modifier.type == "add" && 
                    modifier.field == "category" && 
                    modifier.affects.isNullOrEmpty()
                }
                if (!dynamicCategoryModifiers.isNullOrEmpty()) {
                    if (shouldApplyModifierGroup(modifierGroup, context)) {
                        dynamicCategoryModifiers.forEach { modifier ->
                            ForcesLog.d("    [DynamicCategory] Entry ${entryLink.name}: adding dynamic category ${modifier.value}")
                            categories.add(modifier.value)
                        }
                    }
                }
            }
        }

        // Apply virtual categories (for regiment leader pattern)
        if (virtualCategoryMap.isNotEmpty()) {
            // Lookup is a single level. Categories granted here are not looked up again, so a
            // granted category does not grant further ones. Dynamic categories added above do take
            // part in the lookup.
            val virtualCats = categories
                .flatMap { virtualCategoryMap[it] ?: emptySet() }
                .toMutableSet()

            // Also check if the entry link itself gains virtual categories
            val entryLinkVirtuals = virtualCategoryMap[entryLink.id]
            if (!entryLinkVirtuals.isNullOrEmpty()) {
                virtualCats.addAll(entryLinkVirtuals)
            }

            if (virtualCats.isNotEmpty()) {
                ForcesLog.d("    [VirtualCategories] Entry ${entryLink.name}: adding virtual categories $virtualCats")
                categories.addAll(virtualCats)
            }
        }

        return categories
    }

    /**
     * Build virtual category map using regiment leader pattern detection.
     * If the force contains a selection with the regiment leader category (d1f3-921c-b403-1106),
     * its entry link's category-adding modifiers with an affects path map a faction category ID
     * (the last segment of the path) to the category IDs it gains.
     */
    private fun buildVirtualCategoryMap(
            force: ForceVO,
            resources: RosterEditingResources
    ): Map<String, Set<String>> {
        val regimentLeaderCategory = "d1f3-921c-b403-1106"

        // 1. Find the unit in the force that has the regiment leader category
        // Note: force.selections contains SelectionVO (runtime instances), not SelectionEntryVO
        val regimentLeaderSelection = force.selections?.firstOrNull { selection ->
            selection.categories?.any { it.entryId == regimentLeaderCategory } == true
        } ?: return emptyMap()

        ForcesLog.d("  [VirtualCategories] Found regiment leader: ${regimentLeaderSelection.name}")

        // 2. Find the corresponding entry link by matching selection.entryId
        // The selection's full entryId may contain the entry link's id as a substring
        val regimentLeaderEntryLink = resources.rootSelectionEntryLinks.values.find { entryLink ->
            regimentLeaderSelection.entryId.contains(entryLink.id) || 
            entryLink.targetId == regimentLeaderSelection.entryId ||
            entryLink.id == regimentLeaderSelection.entryId
        } ?: run {
            ForcesLog.d("  [VirtualCategories] Could not find entry link for leader ${regimentLeaderSelection.name}")
            return emptyMap()
        }

        ForcesLog.d("  [VirtualCategories] Found leader entry link: ${regimentLeaderEntryLink.name} (id=${regimentLeaderEntryLink.id})")

        val virtualCategories = mutableMapOf<String, MutableSet<String>>()

        // 3. Parse the regiment leader's modifierGroups and modifiers for category-affecting modifiers
        // Pattern: type="add" field="category" value="grantedCategoryId" with a dotted affects path
        regimentLeaderEntryLink.modifierGroups?.forEach { modifierGroup ->
            modifierGroup.modifiers?.forEach { modifier ->
                if (modifier.type == "add" &&
                    modifier.field == "category" &&
                    !modifier.affects.isNullOrEmpty()) {
                        // The last segment of the affects path is the faction category ID
                        val parts = modifier.affects.split(".")
                        if (parts.size >= 4) {
                            val factionCategoryId = parts.last()
                            val grantedCategory = modifier.value
                            ForcesLog.d("    [VirtualCategories] affects modifier: faction=${factionCategoryId} → grants=${grantedCategory}")
                            virtualCategories.getOrPut(factionCategoryId) { mutableSetOf() }.add(grantedCategory)
                        }
                }
            }
        }

        regimentLeaderEntryLink.modifiers?.forEach { modifier ->
            if (modifier.type == "add" &&
                modifier.field == "category" &&
                !modifier.affects.isNullOrEmpty()) {
                    val parts = modifier.affects.split(".")
                    if (parts.size >= 4) {
                        val factionCategoryId = parts.last()
                        val grantedCategory = modifier.value
                        ForcesLog.d("    [VirtualCategories] direct affects modifier: faction=${factionCategoryId} → grants=${grantedCategory}")
                        virtualCategories.getOrPut(factionCategoryId) { mutableSetOf() }.add(grantedCategory)
                    }
            }
        }

        ForcesLog.d("  [VirtualCategories] Built virtual category map: $virtualCategories")
        return virtualCategories
    }

    /**
     * Compute the current/max counter for a unit, or return the unit unchanged when it has no relevant limit.
     */
    private fun AvailableUnit.withLimit(resources: RosterEditingResources, force: ForceVO, roster: RosterVO?): AvailableUnit {
        // The shared entry for the link's target is preferred when present. For synthetic links
        // the targetId is the entry's own id.
        val targetEntry = resources.sharedSelectionEntries[entryLink.targetId] ?: selectionEntry
        // A null limit leaves the unit's current and max unchanged.
        val r = UnitLimitResolver.limitFor(entryLink, targetEntry, force, roster, resources) ?: return this
        return copy(currentCount = r.current, maxLimit = r.max)
    }
}
