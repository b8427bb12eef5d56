package com.selvivia.forcescore.utils

import com.selvivia.bsparse.vo.CategoryLinkVO
import com.selvivia.bsparse.vo.CategoryVO
import com.selvivia.bsparse.vo.ConstraintVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources

object SelectionConstructor {

    // Builds the selection for an entry reached through an entry link: gathers categories,
    // groups, nested entries and child entry links, then assembles the resulting SelectionVO.
    fun construct(
        link: EntryLinkVO,
        resources: RosterEditingResourcesInterface,
        entry: SelectionEntryVO,
        from: CatalogueVO,
        linked: List<CatalogueVO>,
        collectiveCount: Int? = null,
        forceEntry: ForceEntryVO? = null,
        ancestorPath: List<String> = emptyList(),
        forceSelections: List<SelectionVO>? = null
    ): SelectionVO {
        ForcesLog.d("============================================")
        ForcesLog.d("SelectionConstructor.construct(EntryLinkVO)")
        ForcesLog.d("  Entry: ${entry.name} (ID: ${entry.id}, type=${entry.type})")
        ForcesLog.d("  Link: ${link.name} (ID: ${link.id}, targetId=${link.targetId})")
        ForcesLog.d("  Entry has ${entry.entryLinks?.size ?: 0} entryLinks")
        entry.entryLinks?.filterIsInstance<EntryLinkVO>()?.forEach { el ->
            ForcesLog.d("    - ${el.name} (type=${el.type}, targetId=${el.targetId})")
        }
        ForcesLog.d("============================================")

        val categories = mutableListOf<CategoryVO>()
        val selections = mutableListOf<SelectionVO>()
        // Path segments are link ids, and the entry id is appended only for fullEntryId; e.g.
        // ancestorPath ["a"], link "b", entry "c" gives "a::b::c".
        val currentPath = ancestorPath + link.id

        entry.categoryLinks?.filterIsInstance<CategoryLinkVO>()?.forEach { categoryLink ->
            categoryFor(categoryLink, resources)?.let { category ->
                categories.add(category)
            }
        }

        // Categories on the link are merged in; a category is primary if either side marks it so
        link.categoryLinks?.filterIsInstance<CategoryLinkVO>()?.forEach { categoryLink ->
            categoryFor(categoryLink, resources)?.let { category ->
                val existing = categories.firstOrNull { it.id == category.id }
                // The existing category object is changed in place. Any primary value other than
                // "true" on both sides becomes "false".
                if (existing != null) {
                    val either = existing.primary == "true" || categoryLink.primary == "true"
                    existing.primary = if (either) "true" else "false"
                } else {
                    categories.add(category)
                }
            }
        }

        // These run only after entry and link categories are merged, so they see the combined
        // list.
        processSetPrimaryCategoryModifiers(link, categories, resources, forceEntry, forceSelections)
        processSetPrimaryCategoryModifiersOnEntry(entry, categories, resources, forceEntry, forceSelections)
        processSelfCategoryAddModifiersOnEntry(entry, categories, resources, forceEntry, forceSelections)

        // Entry links on the link that the entry doesn't already have augment it
        val directGroupLinks = entry.entryLinks?.filterIsInstance<EntryLinkVO>() ?: emptyList()
        // Matching is by link id, so a link present on both the entry and the link is handled
        // once, in its entry form.
        val augmentingGroupLinks = link.entryLinks?.filterIsInstance<EntryLinkVO>()
            ?.filter { aug -> directGroupLinks.none { it.id == aug.id } } ?: emptyList()
        val combinedGroupEntryLinks = directGroupLinks + augmentingGroupLinks

        ForcesLog.d("  SelectionConstructor: Processing ${combinedGroupEntryLinks.count { it.type == "selectionEntryGroup" }} entryLinks to selectionEntryGroups for ${entry.name} (direct=${directGroupLinks.size}, augmenting=${augmentingGroupLinks.size})")
        ForcesLog.d("  SelectionConstructor: Available sharedSelectionEntryGroups count: ${resources.sharedSelectionEntryGroups.size}")

        combinedGroupEntryLinks.forEach { entryLink ->
            ForcesLog.d("    EntryLink: ${entryLink.name} (type=${entryLink.type}, targetId=${entryLink.targetId})")
            if (entryLink.type == "selectionEntryGroup" && !shouldLinkBeHidden(entryLink, forceEntry, forceSelections)) {
                ForcesLog.d("    Found entryLink to selectionEntryGroup: ${entryLink.name} \u2192 ${entryLink.targetId}")
                val group = resources.sharedSelectionEntryGroups[entryLink.targetId]
                if (group != null) {
                    ForcesLog.d("      \u2713 Found group in sharedSelectionEntryGroups: ${group.name}")
                    ForcesLog.d("      Group has ${group.selectionEntries?.size ?: 0} selectionEntries, ${group.entryLinks?.size ?: 0} entryLinks")
                    // The shared group and any groups nested on the entry link are both processed,
                    // and return@forEach skips the linked-catalogue search.
                    processSelectionEntryGroup(currentPath, forceEntry, forceSelections, resources, selections, from, linked, collectiveCount, group, currentPath)
                    entryLink.selectionEntryGroups?.forEach {
                        processSelectionEntryGroup(currentPath, forceEntry, forceSelections, resources, selections, from, linked, collectiveCount, it, currentPath)
                    }
                    return@forEach
                }
                ForcesLog.d("      \u2717 Group NOT FOUND in sharedSelectionEntryGroups for targetId: ${entryLink.targetId}")
                ForcesLog.d("      Searching in linked catalogues...")
                // Reached only when the shared map lacks the target. Every linked catalogue
                // holding a group with that id is processed, because the loop does not stop after
                // the first match.
                linked.forEach { linkedCat ->
                    linkedCat.sharedSelectionEntryGroups?.filterIsInstance<SelectionEntryGroupVO>()
                        ?.firstOrNull { it.id == entryLink.targetId }
                        ?.let { foundGroup ->
                            ForcesLog.d("      \u2713 Found group in linked catalogue ${linkedCat.name}: ${foundGroup.name}")
                            processSelectionEntryGroup(currentPath, forceEntry, forceSelections, resources, selections, from, linked, collectiveCount, foundGroup, currentPath)
                        }
                }
            }
        }

        ForcesLog.d("  SelectionConstructor: Processing ${entry.selectionEntryGroups?.size ?: 0} direct selectionEntryGroups for ${entry.name} (ID: ${entry.id})")
        val ownGroups = entry.selectionEntryGroups?.filterIsInstance<SelectionEntryGroupVO>() ?: emptyList()
        // A link-supplied group with the same id as one of the entry's own is dropped, so the
        // entry's version wins.
        val addedGroups = (link.selectionEntryGroups ?: emptyList())
            .filter { added -> ownGroups.none { it.id == added.id } }
        (ownGroups + addedGroups).forEach { selectionEntryGroup ->
            ForcesLog.d("    Processing direct selectionEntryGroup: ${selectionEntryGroup.name} (ID: ${selectionEntryGroup.id})")
            processSelectionEntryGroup(currentPath, forceEntry, forceSelections, resources, selections, from, linked, collectiveCount, selectionEntryGroup, currentPath)
        }

        ForcesLog.d("  SelectionConstructor: Processing ${entry.selectionEntries?.size ?: 0} direct selectionEntries for ${entry.name}")
        entry.selectionEntries?.filterIsInstance<SelectionEntryVO>()?.forEach { nestedEntry ->
            ForcesLog.d("    Checking direct entry: ${nestedEntry.name} (ID: ${nestedEntry.id})")
            if (shouldEntryBeHidden(nestedEntry, forceEntry, forceSelections)) {
                ForcesLog.d("      \u2298 Skipping direct entry: hidden by raw flag or conditional modifier")
                return@forEach
            }
            val hasMin = nestedEntry.constraints?.filterIsInstance<ConstraintVO>()?.any {
                hasMinimumConstraint(it, entry = nestedEntry, forceEntry = forceEntry, forceSelections = forceSelections)
            } ?: false
            // Only the exact string "1" counts. A defaultAmount like "2" or "2,3" needs a minimum
            // constraint to be built.
            val hasDefaultAmount = nestedEntry.defaultAmount == "1" && nestedEntry.hidden != "true"
            ForcesLog.d("      Has min parent constraint: $hasMin, hasDefaultAmount: $hasDefaultAmount")
            if (!hasMin && !hasDefaultAmount) return@forEach

            // The largest active minimum wins, e.g. mins 2 and 3 give 3. With no active minimum,
            // the value is 1.
            val minCount = nestedEntry.constraints?.filterIsInstance<ConstraintVO>()
                ?.filter { hasMinimumConstraint(it, entry = nestedEntry, forceEntry = forceEntry, forceSelections = forceSelections) }
                ?.map { resolveEffectiveConstraintValue(it, nestedEntry, forceEntry, forceSelections) }
                ?.maxOrNull() ?: 1
            // The smallest parent-scoped max applies. "2.0" truncates to 2, unparseable values are
            // ignored, and none yields Int.MAX_VALUE.
            val maxCount = nestedEntry.constraints?.filterIsInstance<ConstraintVO>()
                ?.filter { it.type == "max" && it.scope == "parent" }
                ?.mapNotNull { it.value.toDoubleOrNull()?.toInt() }
                ?.minOrNull() ?: Int.MAX_VALUE
            // Example: a model with min 5 and max 5 is fixed-count. Min 1, or max 6, is not.
            val isFixedCountModel = nestedEntry.type == "model" && minCount > 1 && maxCount == minCount

            // A defaultAmount like "2,3" that adds up to the minimum yields one selection per part
            val defaultAmountParts = nestedEntry.defaultAmount
                ?.split(",")
                ?.mapNotNull { it.trim().toIntOrNull() }
                ?.takeIf { it.size > 1 && it.sum() == minCount }
            // Example: defaultAmount "2,3" with minCount 5 gives two selections numbered 2 and 3,
            // with groupIndex 0 and 1. A single value, or parts that do not sum to minCount, skip
            // this and fall through.
            if (defaultAmountParts != null) {
                ForcesLog.d("      defaultAmount split: ${defaultAmountParts.joinToString(",")}")
                defaultAmountParts.forEachIndexed { groupIndex, groupCount ->
                    val selection = construct(nestedEntry, resources, from, linked, groupCount, ancestorPath = currentPath, groupIndex = groupIndex)
                    selection.number = groupCount.toString()
                    selections.add(selection)
                }
                return@forEach
            }

            // Each non-collective, non-upgrade entry that is not a model gets minCount separate
            // selections, e.g. min 3 gives three selections. Any model with a minimum above 1
            // instead falls through to a single counted selection, fixed-count or not.
            if (nestedEntry.collective != "true" && nestedEntry.type != "upgrade" && !isFixedCountModel &&
                (nestedEntry.type != "model" || minCount <= 1)) {
                // One selection per minimum count
                repeat(minCount) {
                    val selection = construct(nestedEntry, resources, from, linked, ancestorPath = currentPath)
                    selections.add(selection)
                }
                return@forEach
            }

            // Collective, upgrade or fixed-count model: a single selection carrying the count
            val selection = construct(nestedEntry, resources, from, linked, minCount, ancestorPath = currentPath)
            // Set after construction, because the constructor always starts the count at "1".
            selection.number = minCount.toString()
            selections.add(selection)
        }

        // All entry links are walked again here. Group-type links yield nothing in this pass
        // unless their targetId is also a key in sharedSelectionEntries.
        val directEntryLinks = entry.entryLinks?.filterIsInstance<EntryLinkVO>() ?: emptyList()
        val augmentingEntryLinks = link.entryLinks?.filterIsInstance<EntryLinkVO>()
            ?.filter { augLink -> directEntryLinks.none { it.id == augLink.id } } ?: emptyList()
        val combinedChildEntryLinks = directEntryLinks + augmentingEntryLinks
        ForcesLog.d("  SelectionConstructor: Processing ${combinedChildEntryLinks.size} child entryLinks for ${entry.name} (direct=${directEntryLinks.size}, augmenting=${augmentingEntryLinks.size})")

        combinedChildEntryLinks.forEach { entryLink ->
            ForcesLog.d("    Checking child entryLink: ${entryLink.name} \u2192 ${entryLink.targetId}")
            // Unlike the nested-entry check, no entry or force context is passed to
            // hasMinimumConstraint here.
            val hasMinOnLink = entryLink.constraints?.filterIsInstance<ConstraintVO>()
                ?.any { hasMinimumConstraint(it) } ?: false
            ForcesLog.d("      Has min constraint on link: $hasMinOnLink")

            val targetEntry = resources.sharedSelectionEntries[entryLink.targetId]
            val hasMinOnTarget = targetEntry?.constraints?.filterIsInstance<ConstraintVO>()
                ?.any { hasMinimumConstraint(it) } ?: false
            ForcesLog.d("      Has min constraint on target (before modifiers): $hasMinOnTarget")
            targetEntry?.constraints?.forEach { constraint ->
                ForcesLog.d("        Target constraint: type=${constraint.type}, scope=${constraint.scope}, value=${constraint.value}")
            }

            val hasStaticDefaultAmountOnTarget = targetEntry?.defaultAmount == "1" && targetEntry?.hidden != "true"
            val hasStaticDefaultAmountOnLink = entryLink.defaultAmount == "1"
            // This is null whenever resources is not a RosterEditingResources.
            val catalogueId = (resources as? RosterEditingResources)?.catalogue?.id
            // A non-numeric modifier value counts as 0 and so never qualifies.
            val hasModifierSetDefaultAmount = targetEntry?.modifiers?.any { mod ->
                mod.type == "set" && mod.field == "defaultAmount" &&
                    (mod.value.toIntOrNull() ?: 0) >= 1 &&
                    ConditionEvaluator.shouldApplyModifier(mod, forceEntry, forceSelections, null, catalogueId)
            } ?: false
            val hasDefaultAmount = hasStaticDefaultAmountOnTarget || hasStaticDefaultAmountOnLink || hasModifierSetDefaultAmount
            val hasMin = hasMinOnLink || hasMinOnTarget

            if (!hasMin && !hasDefaultAmount) {
                ForcesLog.d("      \u2298 Skipping child: ${entryLink.name} (no min constraint and no defaultAmount on link or target)")
                return@forEach
            }
            ForcesLog.d("      \u2713 Will add child: ${entryLink.name} (hasMin=$hasMin, hasDefaultAmount=$hasDefaultAmount)")

            // Constraints on the link take precedence over those on the target
            val minCount = entryLink.constraints?.filterIsInstance<ConstraintVO>()
                ?.filter { hasMinimumConstraint(it) }
                ?.mapNotNull { it.value.toDoubleOrNull()?.toInt() }
                ?.maxOrNull()
                ?: targetEntry?.constraints?.filterIsInstance<ConstraintVO>()
                    ?.filter { hasMinimumConstraint(it) }
                    ?.mapNotNull { it.value.toDoubleOrNull()?.toInt() }
                    ?.maxOrNull()
                ?: 1

            // A target missing from sharedSelectionEntries adds nothing, even when a minimum or
            // defaultAmount was found.
            resources.sharedSelectionEntries[entryLink.targetId]?.let { sharedEntry ->
                val maxCountLink = entryLink.constraints?.filterIsInstance<ConstraintVO>()
                    ?.filter { it.type == "max" && it.scope == "parent" }
                    ?.mapNotNull { it.value.toDoubleOrNull()?.toInt() }
                    ?.minOrNull()
                    ?: sharedEntry.constraints?.filterIsInstance<ConstraintVO>()
                        ?.filter { it.type == "max" && it.scope == "parent" }
                        ?.mapNotNull { it.value.toDoubleOrNull()?.toInt() }
                        ?.minOrNull()
                    ?: Int.MAX_VALUE
                // Unlike nested entries, a model reached by link whose max differs from its min
                // still gets one selection per count, e.g. min 3 with no max gives three.
                val isFixedCountModelLink = sharedEntry.type == "model" && minCount > 1 && maxCountLink == minCount
                if (sharedEntry.collective != "true" && sharedEntry.type != "upgrade" && !isFixedCountModelLink) {
                    repeat(minCount) {
                        val selection = construct(entryLink, resources, sharedEntry, from, linked, ancestorPath = currentPath)
                        selections.add(selection)
                    }
                } else {
                    // A count passed in by the caller overrides this link's own minimum.
                    val effectiveCount = collectiveCount ?: minCount
                    val selection = construct(entryLink, resources, sharedEntry, from, linked, effectiveCount, ancestorPath = currentPath)
                    selection.number = effectiveCount.toString()
                    selections.add(selection)
                }
            }
        }

        val profiles = filterVisibleProfiles(gatherProfilesFor(entry, resources), forceEntry, forceSelections, from.id)
        val ruleSources = gatherRuleSources(entry, resources)
        val fullEntryId = (currentPath + entry.id).joinToString("::")

        // The count starts at "1". Callers that build counted selections overwrite number
        // afterwards.
        val newSelection = SelectionVO(
            UUIDGenerator.generateId(),
            entry.name,
            null,
            fullEntryId,
            null,
            "1",
            entry.type,
            null,
            null,
            null,
            null,
            null,
            null,
            ArrayList(profiles),
            link.costs ?: entry.costs,
            ArrayList(selections),
            ArrayList(ruleSources.map { it.rule }),
            null,
            ArrayList(categories)
        )

        // Name modifiers need the built selection, so the name is replaced after construction. The
        // rules are then cut down from every gathered rule to those visible for this selection.
        val modifiedName = ModifierEvaluator.evaluateNameModifiers(newSelection, entry)
        newSelection.name = modifiedName
        newSelection.rules = ArrayList(visibleRulesAtConstruction(ruleSources, newSelection, forceEntry, forceSelections, resources))

        ForcesLog.d("============================================")
        ForcesLog.d("SelectionConstructor RESULT for ${entry.name}:")
        ForcesLog.d("  Created selection: ${newSelection.name} with ${selections.size} child selections")
        selections.forEach { child ->
            ForcesLog.d("    - ${child.name} (type=${child.type})")
        }
        ForcesLog.d("============================================")

        // Runs last, on the finished tree. Link costs take precedence over entry costs here too.
        normalizeLineCosts(newSelection, resources, link.costs ?: entry.costs)
        return newSelection
    }

}
