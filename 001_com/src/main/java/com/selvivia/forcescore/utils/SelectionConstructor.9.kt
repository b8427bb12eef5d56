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
import kotlin.math.max

/**
 * Stateless builder that turns catalogue entries into SelectionVO trees. Each construct call
 * recurses into the children it decides to add.
 */
object SelectionConstructor {

    /**
     * Constructs a SelectionVO from a SelectionEntryVO
     *
     * @param entry The entry to construct a selection from
     * @param resources Shared resources used to resolve entry links and groups
     * @param from The catalogue the entry comes from
     * @param linked Linked catalogues searched when a target isn't in the shared resources
     * @param collectiveCount Optional count for collective/multi-model entries. Propagated to descendants.
     * @param forceEntry The force entry (optional, used for modifier evaluation)
     * @param ancestorPath The entryId path of all ancestors (empty if top-level)
     * @param forceSelections All selections in current roster state data (optional)
     * @param defaultAmountGroupIndex When set, entry links in this entry's groups are only added
     *   when their defaultAmount has a non-zero value at this index (for defaultAmount="1,1" splits).
     * @return Constructed SelectionVO with all selections and rules
     */
    fun construct(
        entry: SelectionEntryVO,
        resources: RosterEditingResourcesInterface,
        from: CatalogueVO,
        linked: List<CatalogueVO>,
        collectiveCount: Int? = null,
        forceEntry: ForceEntryVO? = null,
        ancestorPath: List<String> = emptyList(),
        forceSelections: List<SelectionVO>? = null,
        defaultAmountGroupIndex: Int? = null
    ): SelectionVO {
        ForcesLog.d("============================================")
        ForcesLog.d("SelectionConstructor.construct(SelectionEntryVO)")
        ForcesLog.d("  Entry: ${entry.name} (ID: ${entry.id}, type=${entry.type})")
        if (defaultAmountGroupIndex != null) ForcesLog.d("  defaultAmountGroupIndex: $defaultAmountGroupIndex")
        ForcesLog.d("  Entry has ${entry.entryLinks?.size ?: 0} entryLinks")
        entry.entryLinks?.filterIsInstance<EntryLinkVO>()?.forEach { link ->
            ForcesLog.d("    - ${link.name} (type=${link.type}, targetId=${link.targetId})")
        }
        ForcesLog.d("  Entry has ${entry.selectionEntryGroups?.size ?: 0} selectionEntryGroups")
        entry.selectionEntryGroups?.filterIsInstance<SelectionEntryGroupVO>()?.forEach { group ->
            ForcesLog.d("    - ${group.name} (ID: ${group.id})")
        }
        ForcesLog.d("============================================")
        // Recursively process child selections (for models/upgrades/units with min constraints)
        val allChildSelections: MutableList<SelectionVO> = mutableListOf()

        // 1. First add any mandatory child selection entries (min constraints)
        ForcesLog.d("  SelectionConstructor: Processing ${entry.selectionEntries?.size ?: 0} child entries for '${entry.name}'")
        // Step 1 handles inline child entries. Hidden entries are skipped before their constraints
        // are read, and only entries with a min, evaluated in the force context, are added.
        entry.selectionEntries?.filterIsInstance<SelectionEntryVO>()?.forEach { innerEntry ->
            ForcesLog.d("    Checking child: '${innerEntry.name}' (type=${innerEntry.type})")

            // Skip entries that are hidden by conditional modifiers
            if (innerEntry.shouldEntryBeHidden(forceEntry, forceSelections)) {
                ForcesLog.d("      ⊘ Skipping child: hidden by conditional modifier")
                return@forEach
            }

            val hasMinConstraint = innerEntry.constraints?.filterIsInstance<ConstraintVO>()?.any {
                it.hasMinimumConstraint(sve = innerEntry, forceEntry = forceEntry, forceSelections = forceSelections)
            } ?: false
            ForcesLog.d("      Has min constraint: $hasMinConstraint")

            // hasMinConstraint used the same predicate as the filter below, so that list is
            // non-empty and the ?: 1 fallback is only a guard. minCount is the largest resolved
            // min.
            if (hasMinConstraint) {
                // Get minimum count
                val minCount = innerEntry.constraints?.filterIsInstance<ConstraintVO>()
                    ?.filter { it.hasMinimumConstraint(sve = innerEntry, forceEntry = forceEntry, forceSelections = forceSelections) }
                    ?.map { it.resolveEffectiveConstraintValue(innerEntry, forceEntry, forceSelections) }
                    ?.maxOrNull()
                    ?: 1

                ForcesLog.d("      Min count: $minCount, collective: ${innerEntry.collective}")
                ForcesLog.d("      Child has ${innerEntry.profiles?.size ?: 0} profiles")
                innerEntry.profiles?.forEach { p ->
                    ForcesLog.d("        - Profile: ${p.name} (type=${p.typeName})")
                }

                // Parent is an upgrade that may be taken more than once (parent-scoped max > 1)
                val parentIsSquadUpgrade = if (entry.type == "upgrade") {
                    entry.constraints
                        ?.any { it.type == "max" && it.scope == "parent" && (it.value?.toIntOrNull() ?: 0) > 1 }
                        ?: false
                } else {
                    false
                }

                // Smallest parent-scoped max on the child
                val maxCount = innerEntry.constraints?.filterIsInstance<ConstraintVO>()
                    ?.filter { it.type == "max" && it.scope == "parent" }
                    ?.mapNotNull { it.value?.toDoubleOrNull()?.toInt() }
                    ?.minOrNull() ?: Int.MAX_VALUE

                // maxCount is Int.MAX_VALUE when there is no parent-scoped max, so it matches only
                // a real equal bound. Example: min 5 and max 5 on a model.
                val isFixedCountModel = innerEntry.type == "model" && minCount > 1 && maxCount == minCount

                // A defaultAmount with several values (e.g. "3,2,1") that add up to the min count
                // is split into one selection per value
                val perChildDefaultAmounts = innerEntry.defaultAmount?.split(",")
                    ?.mapNotNull { it.trim().toIntOrNull() }
                    ?.takeIf { it.size > 1 && it.sum() == minCount }
                // Non-integer parts of defaultAmount are dropped before the sum is checked.
                // Example: "3,2,1" with minCount 6 becomes [3,2,1], giving one child selection
                // each with number 3, 2 and 1. A single value, or a sum that differs from
                // minCount, gives null and the collective or individual path is used instead.
                val hasDefaultAmountSplit = perChildDefaultAmounts != null

                // Collective entries, upgrades, models under a squad upgrade and fixed-count models
                // without a defaultAmount split become a single selection with a multiplied number
                val isCollective = innerEntry.collective == "true" ||
                                   innerEntry.type == "upgrade" ||
                                   (innerEntry.type == "model" && parentIsSquadUpgrade) ||
                                   (isFixedCountModel && !hasDefaultAmountSplit)

                // Each split part is built with defaultAmountGroupIndex set to its position.
                // Inside that child, group entry links are added only when their own defaultAmount
                // is non-zero at the same position.
                perChildDefaultAmounts?.let { amounts ->
                    ForcesLog.d("      ✓ defaultAmount split: ${amounts.joinToString(",")}")
                    amounts.forEachIndexed { index, amount ->
                        val childSelection = construct(
                            entry = innerEntry,
                            resources = resources,
                            from = from,
                            linked = linked,
                            collectiveCount = amount,
                            forceEntry = null,
                            ancestorPath = ancestorPath,
                            forceSelections = null,
                            defaultAmountGroupIndex = index
                        )
                        childSelection.number = amount.toString()
                        ForcesLog.d("      ✓ Added defaultAmount group[$index]: ${childSelection.name} with number=$amount")
                        allChildSelections.add(childSelection)
                    }
                    return@forEach  // Skip collective path and else clause
                }

                // A collective child becomes one selection whose number is its min times the
                // parent's count. Example: parent count 5 and child min 2 give number 10, and 10
                // is passed down as the child's collectiveCount.
                if (isCollective) {
                    // Single group with multiplied number
                    // If parent is collective with count, multiply child's min by parent's count
                    val totalCount = if (collectiveCount != null) {
                        // Parent is collective: multiply collectiveCount × minCount
                        collectiveCount * minCount
                    } else {
                        minCount
                    }
                    // Descendants are built with forceEntry and forceSelections null, so their
                    // hidden and min checks run without roster context. They receive the same
                    // ancestorPath as this entry, not one extended by this entry's id.
                    val childSelection = construct(
                        entry = innerEntry,
                        resources = resources,
                        from = from,
                        linked = linked,
                        collectiveCount = totalCount,
                        forceEntry = null,
                        ancestorPath = ancestorPath,
                        forceSelections = null
                    )
                    childSelection.number = totalCount.toString()
                    ForcesLog.d("      ✓ Added collective/squad child selection: ${childSelection.name} with number=$totalCount (parent=${collectiveCount ?: 1} × childMin=$minCount), profiles=${childSelection.profiles?.size ?: 0}")
                    allChildSelections.add(childSelection)
                } else {
                    // Create individual selections
                    repeat(minCount) {
                        // Each of the minCount copies is a separate construction with its own
                        // generated id and number "1". No collectiveCount is passed, so
                        // descendants are not multiplied.
                        val childSelection = construct(
                            entry = innerEntry,
                            resources = resources,
                            from = from,
                            linked = linked,
                            collectiveCount = null,
                            forceEntry = null,
                            ancestorPath = ancestorPath,
                            forceSelections = null
                        )
                        ForcesLog.d("      ✓ Added individual child selection: ${childSelection.name} with ${childSelection.profiles?.size ?: 0} profiles")
                        allChildSelections.add(childSelection)
                    }
                }
            } else {
                ForcesLog.d("      ✗ Skipped (no min constraint)")
            }
        }

        // 2. Process direct entryLinks to add shared SelectionEntries with min constraints
        ForcesLog.d("  SelectionConstructor: Processing ${entry.entryLinks?.size ?: 0} direct entryLinks for '${entry.name}'")
        // Step 2 handles only "selectionEntry" and "selectionEntryGroup" links; any other type
        // adds nothing. Min checks here call hasMinimumConstraint() without force context, unlike
        // step 1.
        entry.entryLinks?.filterIsInstance<EntryLinkVO>()?.forEach { entryLink ->
            ForcesLog.d("    EntryLink: ${entryLink.name} (type=${entryLink.type}, targetId=${entryLink.targetId})")

            when (entryLink.type) {
                "selectionEntry" -> {
                    // Check if entryLink or target has min constraint
                    val hasMinOnLink =
                        entryLink.constraints?.filterIsInstance<ConstraintVO>()?.any {
                            it.hasMinimumConstraint()
                        } ?: false

                    // Only resources.sharedSelectionEntries is searched here. When the target is
                    // absent, nothing is added even if the link has a min.
                    val targetEntry = resources.sharedSelectionEntries[entryLink.targetId]
                    val hasMinOnTarget =
                        targetEntry?.constraints?.filterIsInstance<ConstraintVO>()?.any {
                            it.hasMinimumConstraint()
                        } ?: false

                    ForcesLog.d("      hasMinOnLink=$hasMinOnLink, hasMinOnTarget=$hasMinOnTarget")

                    if (hasMinOnLink || hasMinOnTarget) {
                        ForcesLog.d("      ✓ Adding from entryLink: ${entryLink.name}")

                        // Construct selection from shared entry
                        if (targetEntry != null) {
                            // Get count with fallback for parent-scoped constraints
                            val linkMinFromConstraints =
                                entryLink.constraints?.filterIsInstance<ConstraintVO>()
                                    ?.filter { it.hasMinimumConstraint() }
                                    ?.mapNotNull { it.value?.toDoubleOrNull()?.toInt() }
                                    ?.maxOrNull()
                                // If no constraint on link, check target entry - only use parent-scoped values
                                    ?: targetEntry.constraints?.filterIsInstance<ConstraintVO>()
                                        ?.filter { it.scope == "parent" && it.hasMinimumConstraint() }
                                        ?.mapNotNull { it.value?.toDoubleOrNull()?.toInt() }
                                        ?.maxOrNull()
                                    ?: 0

                            // Apply collective count multiplier
                            val parentCollectiveCount = collectiveCount ?: 1
                            // The min comes from the link's own mins first, then from the target's
                            // parent-scoped mins, else 0. A value of 0 or below is raised to 1.
                            val valueFromConstraint =
                                if (linkMinFromConstraints > 0) linkMinFromConstraints else 1
                            // Example: parent count 5 and link min 2 give number 10. With no
                            // parent count and no usable min the number is 1.
                            val linkCount = parentCollectiveCount * valueFromConstraint

                            val linkSelection = construct(
                                entry = targetEntry,
                                resources = resources,
                                from = from,
                                linked = linked,
                                collectiveCount = linkCount,  // Pass the count down
                                forceEntry = null,
                                ancestorPath = ancestorPath,
                                forceSelections = null
                            )
                            // Assign costs from entryLink to the selection
                            // Copy so the selection doesn't share the link's list
                            if (entryLink.costs != null) {
                                linkSelection.costs = ArrayList(entryLink.costs!!)
                            }
                            // This replaces the entryId the recursive call set, so the link id
                            // becomes part of the path. Example: ancestorPath ["a"], link "L" and
                            // target "T" give "a::L::T".
                            linkSelection.entryId =
                                (ancestorPath + entryLink.id + targetEntry.id).joinToString(
                                    separator = "::"
                                )
                            linkSelection.number = linkCount.toString()
                            allChildSelections.add(linkSelection)
                        }
                    }
                }

                "selectionEntryGroup" -> {
                    // Handle selectionEntryGroup entryLinks (e.g., entryLink → "Weapon Options" group)
                    ForcesLog.d("      Found entryLink to selectionEntryGroup: ${entryLink.name} → ${entryLink.targetId}")
                    val group = resources.sharedSelectionEntryGroups[entryLink.targetId]
                    if (group != null) {
                        ForcesLog.d("      ✓ Found group in sharedSelectionEntryGroups: ${group.name}")
                        ForcesLog.d("      Group has ${group.selectionEntries?.size ?: 0} selectionEntries, ${group.entryLinks?.size ?: 0} entryLinks")

                        // Check if group is hidden by conditional modifiers
                        val shouldBeHidden = group.shouldGroupBeHidden(forceEntry, forceSelections)
                        if (shouldBeHidden) {
                            ForcesLog.d("      ⊘ Skipping group: hidden by conditional modifier")
                            return@forEach
                        }

                        // Child count before this group, to tell below whether the group
                        // added anything (gate for adding the group's default)
                        val childCountBeforeGroup = allChildSelections.size

                        // Process selectionEntries from the group (similar to selectionEntryGroups handling below)
                        group.selectionEntries?.filterIsInstance<SelectionEntryVO>()?.forEach { seInGroup ->
                            val hasMinOrAuto = seInGroup.constraints?.filterIsInstance<ConstraintVO>()?.any {
                                it.shouldAutoAdd(group.id, seInGroup, forceEntry, forceSelections, true)
                            } ?: false

                            ForcesLog.d("        Checking: ${seInGroup.name} (hasMinOrAuto=$hasMinOrAuto)")
                            seInGroup.constraints?.filterIsInstance<ConstraintVO>()?.forEach { c ->
                                ForcesLog.d("          constraint: type=${c.type}, scope=${c.scope}, value=${c.value}, automatic=${c.automatic}")
                            }

                            if (hasMinOrAuto) {
                                ForcesLog.d("        ✓ Adding: ${seInGroup.name}")
                                // Unlike the sibling paths, this recursion keeps forceEntry and
                                // forceSelections for the group member.
                                val sel = SelectionConstructor.construct(
                                    entry = seInGroup,
                                    resources = resources,
                                    from = from,
                                    linked = linked,
                                    forceEntry = forceEntry,
                                    ancestorPath = ancestorPath,
                                    forceSelections = forceSelections
                                )
                                sel.entryGroupId = group.id
                                sel.group = group.name
                                allChildSelections.add(sel)
                            }
                        }

                        // Also process entryLinks inside this group
                        group.entryLinks?.filterIsInstance<EntryLinkVO>()?.forEach { entryLinkInGroup ->
                            val hasMinOrAuto = entryLinkInGroup.constraints?.filterIsInstance<ConstraintVO>()?.any {
                                it.shouldAutoAdd() // No parent for EntryLinkVO
                            } ?: false

                            ForcesLog.d("        Checking entryLink: ${entryLinkInGroup.name} (hasMinOrAuto=$hasMinOrAuto)")
                            entryLinkInGroup.constraints?.filterIsInstance<ConstraintVO>()?.forEach { c ->
                                ForcesLog.d("          constraint: type=${c.type}, scope=${c.scope}, value=${c.value}, automatic=${c.automatic}")
                            }

                            if (hasMinOrAuto) {
                                ForcesLog.d("        Looking up entryLink targetId: ${entryLinkInGroup.targetId}")
                                var targetEntry = resources.sharedSelectionEntries[entryLinkInGroup.targetId]
                                ForcesLog.d("        Found in resources.sharedSelectionEntries: ${targetEntry?.name ?: "NULL"}")
                                // If not found, search in linked catalogues
                                if (targetEntry == null) {
                                    ForcesLog.d("        Searching ${linked.size} linked catalogues...")
                                    // This loop only logs every linked catalogue that holds the
                                    // target. The assignment that follows takes the first match in
                                    // list order.
                                    linked.forEachIndexed { idx, cat ->
                                        ForcesLog.d("          linked[$idx]: ${cat.name} (${cat.sharedSelectionEntries?.size ?: 0} sharedSelectionEntries)")
                                        cat.sharedSelectionEntries?.filterIsInstance<SelectionEntryVO>()?.find { it.id == entryLinkInGroup.targetId }?.let {
                                            ForcesLog.d("          ✓ FOUND in linked[$idx]: ${it.name}")
                                        }
                                    }
                                    targetEntry = linked.firstNotNullOfOrNull { cat ->
                                        cat.sharedSelectionEntries?.filterIsInstance<SelectionEntryVO>()
                                            ?.find { it.id == entryLinkInGroup.targetId }
                                    }
                                }
                                if (targetEntry != null) {
                                    ForcesLog.d("        ✓ Adding entryLink target: ${targetEntry.name}")
                                    val sel = SelectionConstructor.construct(
                                        entry = targetEntry,
                                        resources = resources,
                                        from = from,
                                        linked = linked,
                                        forceEntry = null,
                                        ancestorPath = ancestorPath,
                                        forceSelections = null
                                    )
                                    sel.entryGroupId = group.id
                                    sel.group = group.name
                                    allChildSelections.add(sel)
                                } else {
                                    ForcesLog.d("        ✗ NOT FOUND in resources or ${linked.size} linked catalogues for targetId: ${entryLinkInGroup.targetId}")
                                }
                            }
                        }

                        // If the group (or the link to it) requires a pick and nothing was
                        // added from it, add the group's default entry
                        val groupConstraints = (group.constraints ?: emptyList()) + (entryLink.constraints ?: emptyList())
                        // The group's constraints and those on the link to it are combined, so a
                        // min on either makes a pick required.
                        val groupRequiresPick = groupConstraints.filterIsInstance<ConstraintVO>().any { c ->
                            c.hasMinimumConstraint()
                        }
                        val groupLevelGroupDefaultId = group.resolvedDefaultId(resources)
                        val childWasAddedInGroup = allChildSelections.size > childCountBeforeGroup
                        // The default is added only when the group or the link to it has a min, a
                        // default id resolves, and neither loop above added a child. The loops
                        // only append, so the size comparison shows whether the group contributed
                        // anything.
                        if (groupRequiresPick && groupLevelGroupDefaultId != null && !childWasAddedInGroup) {
                            // The default is either one of the group's entry links or one of its inline entries
                            val defaultLink = group.entryLinks
                                ?.filterIsInstance<EntryLinkVO>()
                                ?.find { it.id == groupLevelGroupDefaultId }
                            val defaultTargetEntry = defaultLink?.let {
                                resources.sharedSelectionEntries[it.targetId]
                                    ?: linked.firstNotNullOfOrNull { cat ->
                                        cat.sharedSelectionEntries?.filterIsInstance<SelectionEntryVO>()
                                            ?.find { se -> se.id == it.targetId }
                                    }
                            }
                            // There are three outcomes. A default link with a resolvable target is
                            // built through the link overload. A default id that matches no link
                            // is looked up among the group's inline entries. A link whose target
                            // cannot be found gives null and is logged.
                            val defaultSelection = if (defaultLink != null && defaultTargetEntry != null) {
                                val sel = construct(
                                    entryLink = defaultLink,
                                    resources = resources,
                                    to = defaultTargetEntry,
                                    from = from,
                                    linked = linked,
                                    collectiveCount = collectiveCount,
                                    ancestorPath = ancestorPath
                                )
                                // Example: outer link "L", default link "D" and target "T" with an
                                // empty ancestorPath give "L::D::T". This replaces the entryId the
                                // overload assigned.
                                sel.entryId = (ancestorPath + entryLink.id + defaultLink.id + defaultTargetEntry.id)
                                    .joinToString(separator = "::")
                                sel
                            } else if (defaultLink == null) {
                                // Inline group member
                                group.selectionEntries
                                    ?.filterIsInstance<SelectionEntryVO>()
                                    ?.find { it.id == groupLevelGroupDefaultId }
                                    ?.let { seDefault ->
                                        construct(
                                            entry = seDefault,
                                            resources = resources,
                                            from = from,
                                            linked = linked,
                                            collectiveCount = collectiveCount,
                                            forceEntry = null,
                                            ancestorPath = ancestorPath,
                                            forceSelections = null
                                        )
                                    }
                            } else {
                                null
                            }
                            if (defaultSelection != null) {
                                defaultSelection.entryGroupId = group.id
                                defaultSelection.group = group.name
                                ForcesLog.d("        ✓ Added linked group default: ${defaultSelection.name} (group=${group.name})")
                                allChildSelections.add(defaultSelection)
                            } else {
                                ForcesLog.d("        ✗ Linked group default $groupLevelGroupDefaultId not resolvable in ${group.name}")
                            }
                        }
                    } else {
                        ForcesLog.d("      ✗ Group NOT FOUND in sharedSelectionEntryGroups for targetId: ${entryLink.targetId}")
                    }
                }
            }
        }

        // Also check selectionEntryGroups (nested groups like "0-1 Bolt Pistol", "2 Sarges")
        ForcesLog.d("========================================")
        ForcesLog.d("SelectionConstructor: Processing selectionEntryGroups for '${entry.name}' (ID: ${entry.id})")
        ForcesLog.d("  Total groups: ${entry.selectionEntryGroups?.size ?: 0}")
        ForcesLog.d("========================================")

        // Step 3 handles this entry's own groups. processNestedGroup shares this call's arguments
        // and appends to the same allChildSelections.
        entry.selectionEntryGroups?.filterIsInstance<SelectionEntryGroupVO>()?.forEach { group ->
            // Recursively processes a nested group; its selections carry the full group path
            fun processNestedGroup(nestedGroup: SelectionEntryGroupVO, parentGroupIds: List<String>) {
                // The path grows by one id per level. Example: "g1" then nested "g2" gives
                // ["g1","g2"].
                val currentGroupIds = parentGroupIds + nestedGroup.id

                ForcesLog.d("  ┌─ Processing group: ${nestedGroup.name} (ID: ${nestedGroup.id}) Path: $currentGroupIds")
                if (nestedGroup.shouldGroupBeHidden(forceEntry, forceSelections)) {
                    ForcesLog.d("  │  ⊘ Skipping group: hidden by conditional modifier")
                    return
                }

                val nestedDefaultId = nestedGroup.resolvedDefaultId(resources)
                // A group is required only with a parent-scoped "min" of at least 1. The value is
                // parsed as a double, so "1.0" counts, and a missing or non-numeric value counts
                // as 0.
                val nestedIsRequired = nestedGroup.constraints
                    ?.any { it.type == "min" && it.scope == "parent" && (it.value?.toDoubleOrNull() ?: 0.0) >= 1.0 }
                    ?: false
                // Example: ancestorPath ["a"] and group path ["g1","g2"] give "a::g1::g2".
                val nestedGroupId = (ancestorPath + currentGroupIds).joinToString(separator = "::")

                nestedGroup.selectionEntries?.filterIsInstance<SelectionEntryVO>()?.forEach { seInGroup ->
                    if (seInGroup.shouldEntryBeHidden(forceEntry, forceSelections)) {
                        ForcesLog.d("  │  ⊘ Skipping entry: ${seInGroup.name} (hidden by conditional modifier)")
                        return@forEach
                    }
                    val hasMin = seInGroup.constraints?.filterIsInstance<ConstraintVO>()?.any {
                        it.hasMinimumConstraint(sve = seInGroup, forceEntry = forceEntry, forceSelections = forceSelections)
                    } ?: false
                    val isDefault = seInGroup.id == nestedDefaultId && nestedIsRequired
                    if (hasMin || isDefault) {
                        val pooledCount = nestedGroup.pooledModelCount(seInGroup, forceEntry, forceSelections)
                        val selection = construct(
                            entry = seInGroup,
                            resources = resources,
                            from = from,
                            linked = linked,
                            collectiveCount = pooledCount.takeIf { it > 1 } ?: collectiveCount,
                            ancestorPath = ancestorPath
                        )
                        // A pooled count above 1 takes priority, then the parent count. Otherwise
                        // the number stays "1".
                        if (pooledCount > 1) {
                            selection.number = pooledCount.toString()
                        } else if (collectiveCount != null) {
                            selection.number = collectiveCount.toString()
                        }
                        selection.entryGroupId = nestedGroupId
                        selection.group = nestedGroup.name
                        ForcesLog.d("  │    → Added selection: ${selection.name} (ID: ${selection.id})")
                        allChildSelections.add(selection)
                    }
                }

                // The target is looked up in the shared entries first, then in linked catalogues.
                // A link that resolves to no selection entry, including a link to a group, is
                // skipped.
                nestedGroup.entryLinks?.filterIsInstance<EntryLinkVO>()?.forEach { entryLinkInGroup ->
                    val targetEntry = resources.sharedSelectionEntries[entryLinkInGroup.targetId]
                        ?: linked.firstNotNullOfOrNull { cat ->
                            cat.sharedSelectionEntries?.filterIsInstance<SelectionEntryVO>()
                                ?.find { it.id == entryLinkInGroup.targetId }
                        }
                        ?: return@forEach
                    val hasMinOnLink = entryLinkInGroup.constraints?.filterIsInstance<ConstraintVO>()
                        ?.any { it.hasMinimumConstraint() } ?: false
                    val hasMinOnTarget = targetEntry.constraints?.filterIsInstance<ConstraintVO>()
                        ?.any { it.hasMinimumConstraint() } ?: false
                    val groupHasMin = nestedGroup.constraints?.filterIsInstance<ConstraintVO>()
                        ?.any { it.hasMinimumConstraint() } ?: false
                    val isDefault = entryLinkInGroup.id == nestedDefaultId
                    // For a link default, any min on the group counts. An inline default needs a
                    // parent-scoped min of at least 1.
                    if (hasMinOnLink || hasMinOnTarget || (isDefault && groupHasMin)) {
                        val linkSelection = construct(
                            entry = targetEntry,
                            resources = resources,
                            from = from,
                            linked = linked,
                            collectiveCount = collectiveCount,
                            ancestorPath = ancestorPath
                        )
                        if (entryLinkInGroup.costs != null) {
                            linkSelection.costs = ArrayList(entryLinkInGroup.costs!!)
                        }
                        linkSelection.entryId = (ancestorPath + entryLinkInGroup.id + targetEntry.id).joinToString(separator = "::")
                        linkSelection.entryGroupId = nestedGroupId
                        linkSelection.group = nestedGroup.name
                        allChildSelections.add(linkSelection)
                    }
                }

                nestedGroup.selectionEntryGroups?.filterIsInstance<SelectionEntryGroupVO>()?.forEach { deeper ->
                    processNestedGroup(deeper, currentGroupIds)
                }
                ForcesLog.d("  └─ Done with group: ${nestedGroup.name}")
            }

            ForcesLog.d("  ┌─ Processing group: ${group.name} (ID: ${group.id})")
            ForcesLog.d("  │  defaultSelectionEntryId: ${group.defaultSelectionEntryId}")

            val defaultId = group.resolvedDefaultId(resources)
            val groupIsRequired = group.constraints
                ?.any { it.type == "min" && it.scope == "parent" && (it.value?.toDoubleOrNull() ?: 0.0) >= 1.0 }
                ?: false
            ForcesLog.d("  │  Has ${group.selectionEntries?.size ?: 0} selectionEntries")
            ForcesLog.d("  │  Has ${group.entryLinks?.size ?: 0} entryLinks")
            ForcesLog.d("  │  Has ${group.selectionEntryGroups?.size ?: 0} nested groups")

            // Debug: Show group constraints
            ForcesLog.d("  │  Constraints: ${group.constraints?.size ?: 0}")
            group.constraints?.forEach { constraint ->
                ForcesLog.d("  │    - ${constraint.type} ${constraint.field} = ${constraint.value} (scope: ${constraint.scope})")
            }

            // Check if group should be hidden by conditional modifiers
            val shouldBeHidden = group.shouldGroupBeHidden(forceEntry, forceSelections)
            if (shouldBeHidden) {
                ForcesLog.d("  │  ⊘ Skipping group: hidden by conditional modifier")
                return@forEach
            }

            // Process selection entries in this group
            group.selectionEntries?.filterIsInstance<SelectionEntryVO>()?.forEach { seInGroup ->
                // Check if this selectionEntry should be hidden by conditional modifiers
                if (seInGroup.shouldEntryBeHidden(forceEntry, forceSelections)) {
                    ForcesLog.d("  │  ⊘ Skipping entry: ${seInGroup.name} (hidden by conditional modifier)")
                    return@forEach
                }

                val hasMinConstraint = seInGroup.constraints?.filterIsInstance<ConstraintVO>()?.any {
                    it.hasMinimumConstraint(sve = seInGroup, forceEntry = forceEntry, forceSelections = forceSelections)
                } ?: false

                // The group's default entry is added when the group itself is required
                val isDefault = (seInGroup.id == defaultId) && groupIsRequired

                if (hasMinConstraint || isDefault) {
                    ForcesLog.d("  │  ✓ Adding entry: ${seInGroup.name} (hasMin=$hasMinConstraint, isDefault=$isDefault)")
                    // Pooled quantity from the group; non-model members are multiplied by the parent count
                    val pooledChildCount = group.pooledModelCount(seInGroup, forceEntry, forceSelections)
                    // Models keep the group's pooled count. Other members with a pool above 1 are
                    // multiplied by the parent count. Example: pool 2 with parent collectiveCount
                    // 5 gives 2 for a model and 10 for a non-model.
                    val pooledChildCountForPropagation = if (seInGroup.type == "model" || pooledChildCount <= 1) {
                        pooledChildCount
                    } else {
                        pooledChildCount * (collectiveCount ?: 1)
                    }
                    val selection = SelectionConstructor.construct(
                        entry = seInGroup,
                        resources = resources,
                        from = from,
                        linked = linked,
                        collectiveCount = pooledChildCountForPropagation.takeIf { it > 1 } ?: collectiveCount,
                        forceEntry = null,
                        ancestorPath = ancestorPath,
                        forceSelections = null
                    )
                    // The number is chosen in this order: the propagated pool count above 1;
                    // otherwise, when this entry is collective or has a count, the inherited
                    // count. That inherited count is collectiveCount, else the largest numeric min
                    // on this entry, else 3. When neither case applies, the number stays "1".
                    if (pooledChildCountForPropagation > 1) {
                        selection.number = pooledChildCountForPropagation.toString()
                    } else if (entry.collective == "true" || collectiveCount != null) {
                        // Inherit collective count for weapon requirements
                        val inheritedCount = collectiveCount ?: (entry.constraints?.filterIsInstance<ConstraintVO>()
                            ?.filter { it.hasMinimumConstraint() }
                            ?.mapNotNull { it.value?.toDoubleOrNull()?.toInt() }
                            ?.maxOrNull() ?: 3)
                        selection.number = inheritedCount.toString()
                    }
                    // Example: ancestorPath ["a","b"] and group "g" give "a::b::g"; at top level
                    // the result is just "g".
                    selection.entryGroupId = (ancestorPath + group.id).joinToString(separator = "::").ifEmpty { group.id }
                    selection.group = group.name // Use the immediate parent group name for UI
                    ForcesLog.d("  │    → Added selection: ${selection.name} (ID: ${selection.id})")
                    allChildSelections.add(selection)
                } else {
                    ForcesLog.d("  │  ✗ Skipped: ${seInGroup.name} (hasMin=$hasMinConstraint, isDefault=$isDefault)")
                }
            }

            // Also process entryLinks inside this group (SEG can carry min constraints!)
            group.entryLinks?.filterIsInstance<EntryLinkVO>()?.forEach { entryLinkInGroup ->
                // Check if entryLink has min constraint
                val hasMinOnLink = entryLinkInGroup.constraints?.filterIsInstance<ConstraintVO>()?.any {
                    it.hasMinimumConstraint()
                } ?: false

                ForcesLog.d("  │  Looking up entryLink targetId: ${entryLinkInGroup.targetId}")
                var targetEntry = resources.sharedSelectionEntries[entryLinkInGroup.targetId]
                if (targetEntry == null) {
                    ForcesLog.d("  │  Not in resources, searching ${linked.size} linked catalogues...")
                    targetEntry = linked.firstNotNullOfOrNull { cat ->
                        cat.sharedSelectionEntries?.filterIsInstance<SelectionEntryVO>()
                            ?.find { it.id == entryLinkInGroup.targetId }
                            ?.also { ForcesLog.d("  │  ✓ Found in linked catalogue: ${cat.name}") }
                    }
                }

                // Handle entryLinks to a selectionEntryGroup: add that group's default when required
                if (targetEntry == null && entryLinkInGroup.type == "selectionEntryGroup") {
                    if (!shouldLinkBeHidden(entryLinkInGroup, forceEntry, forceSelections)) {
                        val targetGroup = resources.sharedSelectionEntryGroups[entryLinkInGroup.targetId]
                            ?: linked.firstNotNullOfOrNull { cat ->
                                cat.sharedSelectionEntryGroups?.filterIsInstance<SelectionEntryGroupVO>()
                                    ?.find { it.id == entryLinkInGroup.targetId }
                            }

                        // The linked group counts as required when it has its own min, when the
                        // link has a min, or when the outer group has a min and this link is
                        // either its only member or its default.
                        val outerGroupHasMin = group.constraints?.filterIsInstance<ConstraintVO>()
                            ?.any { it.hasMinimumConstraint() } ?: false

                        // All direct members are counted, whether entries, links or nested groups.
                        // A total of 1 means this link is the outer group's only choice.
                        val outerMemberCount = (group.selectionEntries?.size ?: 0) +
                                               (group.entryLinks?.size ?: 0) +
                                               (group.selectionEntryGroups?.size ?: 0)

                        val linkHasMin = entryLinkInGroup.constraints
                            ?.filterIsInstance<ConstraintVO>()
                            ?.any { it.hasMinimumConstraint() } ?: false

                        // The linked group counts as required from outside when the link has a
                        // min. It also counts when the outer group has a min and this link is
                        // either its only member or its default.
                        val segChildRequiredFromOutside = linkHasMin || (
                            outerGroupHasMin &&
                            (outerMemberCount == 1 || defaultId == entryLinkInGroup.id)
                        )

                        val segHasMin = targetGroup?.constraints
                            ?.filterIsInstance<ConstraintVO>()
                            ?.any { it.hasMinimumConstraint() } == true ||
                            segChildRequiredFromOutside

                        val segDefaultId = targetGroup?.defaultSelectionEntryId
                        ForcesLog.d("  │  entryLink is selectionEntryGroup: targetSEG=${targetGroup?.name}, segHasMin=$segHasMin, segDefaultId=$segDefaultId")

                        // The outer group's default is a different member
                        val userChoseAnother = defaultId != null && defaultId != entryLinkInGroup.id
                        // The linked group's default is added only when the group resolves, is
                        // required, names a default, and the outer group's default is not some
                        // other member. An outer group with no default never blocks it.
                        if (targetGroup != null && segHasMin && segDefaultId != null && !userChoseAnother) {
                            val defaultLink = targetGroup.entryLinks?.filterIsInstance<EntryLinkVO>()?.find { it.id == segDefaultId }
                            val defaultEntry = if (defaultLink != null) {
                                resources.sharedSelectionEntries[defaultLink.targetId]
                                    ?: linked.firstNotNullOfOrNull { cat ->
                                        cat.sharedSelectionEntries?.filterIsInstance<SelectionEntryVO>()
                                            ?.find { it.id == defaultLink.targetId }
                                    }
                            } else {
                                targetGroup.selectionEntries?.filterIsInstance<SelectionEntryVO>()?.find { it.id == segDefaultId }
                            }
                            ForcesLog.d("  │  defaultLink=${defaultLink?.name}, defaultEntry=${defaultEntry?.name}")
                            if (defaultEntry != null && defaultLink != null) {
                                val defaultSelection = construct(
                                    entry = defaultEntry,
                                    resources = resources,
                                    from = from,
                                    linked = linked,
                                    collectiveCount = null,
                                    forceEntry = null,
                                    ancestorPath = ancestorPath,
                                    forceSelections = null
                                )
                                val minCount = resolvedGroupMinCount(targetGroup, entryLinkInGroup, forceEntry, forceSelections)
                                // Cap by the default entry's own max selections
                                val memberMax = defaultEntry.constraints?.filterIsInstance<ConstraintVO>()
                                    ?.filter { it.type == "max" && it.field == "selections" }
                                    ?.mapNotNull { it.value?.toDoubleOrNull()?.toInt() }
                                    ?.filter { it >= 0 }
                                    ?.minOrNull() ?: Int.MAX_VALUE
                                // Multiply by the parent collectiveCount
                                val perModelCount = minOf(minCount, memberMax)
                                // The count is the smaller of the group min and the default
                                // entry's smallest non-negative max selections. It is then
                                // multiplied by the parent count. Example: min 3, member max 2,
                                // parent count 5 gives number 10. A count of 1 or less leaves the
                                // number at "1", even under a collective parent.
                                if (perModelCount > 1) {
                                    defaultSelection.number = (perModelCount * (collectiveCount ?: 1)).toString()
                                }
                                defaultSelection.entryId = (ancestorPath + entryLinkInGroup.id + defaultLink.id + defaultEntry.id).joinToString(separator = "::")
                                defaultSelection.entryGroupId = (ancestorPath + targetGroup.id).joinToString(separator = "::").ifEmpty { targetGroup.id }
                                defaultSelection.group = targetGroup.name
                                ForcesLog.d("  │  ✓ Added SEG default: ${defaultSelection.name} (entryGroupId=${defaultSelection.entryGroupId})")
                                allChildSelections.add(defaultSelection)
                            }
                        }
                    }
                    // Group-typed links whose id matched no selection entry always stop here,
                    // whether or not a default was added. They never reach the entry path below.
                    return@forEach
                }

                if (targetEntry == null) {
                    ForcesLog.d("  │  ✗ NOT FOUND in resources or linked catalogues for targetId: ${entryLinkInGroup.targetId}")
                }

                // Check if target entry has min constraint
                val hasMinOnTarget = targetEntry?.constraints?.filterIsInstance<ConstraintVO>()?.any {
                    it.hasMinimumConstraint()
                } ?: false

                // Whether this link is the group's default and the group has a min
                val isDefault = (entryLinkInGroup.id == defaultId)
                val groupRequiresMin = group.constraints?.filterIsInstance<ConstraintVO>()?.any {
                    it.hasMinimumConstraint()
                } ?: false

                // Check for defaultAmount="1" only when the target member itself is visible.
                val targetMemberIsVisible = targetEntry != null && targetEntry.hidden != "true"
                // The exact string "1" is required, so values such as "1,0" count only through the
                // index rule below. A missing or hidden target never counts as a default.
                val hasDefaultAmountOnTarget = targetMemberIsVisible && targetEntry?.defaultAmount == "1"
                val hasDefaultAmountOnLink = targetMemberIsVisible && entryLinkInGroup.defaultAmount == "1"

                // When a defaultAmount group index is given (from a defaultAmount split), this member
                // is a default for that group if its defaultAmount has a non-zero value at that position
                val defaultAmountList = entryLinkInGroup.defaultAmount?.split(",")?.mapNotNull { it.trim().toIntOrNull() }
                // Example: defaultAmount "1,0" is a default for index 0 and not for index 1. An
                // index past the end of the list, or no index at all, gives false.
                val isDefaultForThisGroup = if (defaultAmountGroupIndex != null && defaultAmountList != null) {
                    defaultAmountGroupIndex < defaultAmountList.size && defaultAmountList[defaultAmountGroupIndex] > 0
                } else {
                    false
                }

                ForcesLog.d("  │  EntryLink: ${entryLinkInGroup.name} - hasMinOnLink=$hasMinOnLink, hasMinOnTarget=$hasMinOnTarget, isGroupDefault=$isDefault, groupHasMin=$groupRequiresMin, isDefaultForThisGroup=$isDefaultForThisGroup (groupIndex=$defaultAmountGroupIndex, defaultAmount=${entryLinkInGroup.defaultAmount})")

                // When processing a specific defaultAmount group (e.g. splitting "1,1" weapons),
                // only add the link that is designated as defaulted for THAT group.
                val shouldAdd = if (defaultAmountGroupIndex != null) {
                    // While building one part of a defaultAmount split, the group-default rule and
                    // the plain defaultAmount "1" rule are ignored. Only mins and the per-index
                    // default can add a link.
                    hasMinOnLink || hasMinOnTarget || isDefaultForThisGroup
                } else {
                    hasMinOnLink || hasMinOnTarget || (isDefault && groupRequiresMin) || hasDefaultAmountOnTarget || hasDefaultAmountOnLink
                }

                if (shouldAdd) {
                    ForcesLog.d("  │  ✓ Processing entryLink: ${entryLinkInGroup.name}")
                    // Construct selection from shared entry
                    if (targetEntry != null) {
                        ForcesLog.d("  │  [POOL-CHECK] group='${group.name}' allConstraints=${group.constraints?.filterIsInstance<ConstraintVO>()?.map { "${it.type}/${it.scope}=${it.value}" }}")
                        // --- GROUP POOL MIN PROPAGATION ---
                        // If this group has a fixed pool count (groupPoolMin > 1, groupPoolMin == groupPoolMax)
                        // and the target is a model, propagate the pool count down as collectiveCount.
                        val groupPoolMin = group.constraints
                            ?.filterIsInstance<ConstraintVO>()
                            ?.filter { it.type == "min" }
                            ?.firstOrNull()?.value?.toDoubleOrNull()?.toInt() ?: 0
                        val groupPoolMax = group.constraints
                            ?.filterIsInstance<ConstraintVO>()
                            ?.filter { it.type == "max" }
                            ?.firstOrNull()?.value?.toDoubleOrNull()?.toInt() ?: 0
                        // A fixed pool needs a min above 1 equal to the max, and a model target.
                        // Example: min 5 and max 5 put all 5 models on one selection with number
                        // 5. The first min and the first max of any scope are used, and a missing
                        // or non-numeric value counts as 0.
                        val isGroupPoolFixed = groupPoolMin > 1 && groupPoolMin == groupPoolMax && targetEntry.type == "model"
                        val effectiveCollectiveCount = if (isGroupPoolFixed) groupPoolMin else collectiveCount
                        ForcesLog.d("  │  [POOL-CHECK] groupPoolMin=$groupPoolMin, groupPoolMax=$groupPoolMax, isFixedPool=$isGroupPoolFixed, effectiveCollectiveCount=$effectiveCollectiveCount")

                        // Min from the link's own constraints
                        val effectiveMinFromConstraints = entryLinkInGroup.constraints?.filterIsInstance<ConstraintVO>()
                            ?.filter { it.hasMinimumConstraint() }
                            ?.mapNotNull { it.value?.toDoubleOrNull()?.toInt() }
                            ?.maxOrNull() ?: 0
                        val linkMaxConstraint = entryLinkInGroup.constraints?.filterIsInstance<ConstraintVO>()
                            ?.filter { it.type == "max" && it.field == "selections" }
                            ?.mapNotNull { it.value?.toDoubleOrNull()?.toInt() }
                            ?.filter { it >= 0 }
                            ?.minOrNull()
                        // The group default fills the part of the group min not covered by mandatory members
                        val slotsBeforeCurrentDefault = if (isDefault && groupRequiresMin && !isGroupPoolFixed) {
                            // The group default fills whatever part of the group's first min is
                            // not covered by group.mandatoryMembersMin for this link's id. For
                            // example, a group min of 3 and a mandatory-members value of 1 leaves
                            // 2. A negative result is harmless because the max() on the next line
                            // keeps the link's own min.
                            groupPoolMin - group.mandatoryMembersMin(entryLinkInGroup.id)
                        } else {
                            0
                        }
                        // Example: a link min of 1 and 2 open group slots give 2. The link's
                        // non-negative max selections then caps the result, so a max of 1 would
                        // reduce it to 1.
                        val effectiveMin = max(effectiveMinFromConstraints, slotsBeforeCurrentDefault)

                        // Cap by the link's max selections
                        val effectiveMinCapped = if (linkMaxConstraint != null && effectiveMin > linkMaxConstraint) {
                            linkMaxConstraint
                        } else {
                            effectiveMin
                        }

                        // Non-model targets are multiplied by the parent count
                        val childCreationCount = if (targetEntry.type != "model" && effectiveMinCapped > 1) {
                            // Only non-model targets with a count above 1 are multiplied by the
                            // parent count. Example: link min 2 with parent count 5 gives number
                            // 10, while a model target keeps 2.
                            effectiveMinCapped * (effectiveCollectiveCount ?: 1)
                        } else {
                            effectiveMinCapped
                        }

                        val linkSelection = construct(
                            entry = targetEntry,
                            resources = resources,
                            from = from,
                            linked = linked,
                            collectiveCount = effectiveCollectiveCount,
                            forceEntry = null,
                            ancestorPath = ancestorPath,
                            forceSelections = null
                        )
                        // Assign costs from entryLink to the selection
                        // Copy so the selection doesn't share the link's list
                        if (entryLinkInGroup.costs != null) {
                            linkSelection.costs = ArrayList(entryLinkInGroup.costs!!)
                        }
                        linkSelection.entryId = (ancestorPath + entryLinkInGroup.id + targetEntry.id).joinToString(separator = "::")
                        linkSelection.entryGroupId = (ancestorPath + group.id).joinToString(separator = "::").ifEmpty { group.id }
                        linkSelection.group = group.name

                        // Apply count to the selection
                        // Priority: fixed group pool > link count > collective count
                        if (isGroupPoolFixed) {
                            // Fixed pool: all N models on ONE selection
                            linkSelection.number = groupPoolMin.toString()
                        } else if (childCreationCount > 1) {
                            linkSelection.number = childCreationCount.toString()
                        } else if (effectiveCollectiveCount != null && effectiveCollectiveCount > 1) {
                            linkSelection.number = effectiveCollectiveCount.toString()
                        }

                        ForcesLog.d("  │  [POOL-CHECK] linkSelection='${linkSelection.name}' number='${linkSelection.number}' childSelections=${linkSelection.selections?.size ?: 0}")
                        linkSelection.selections?.forEach { child ->
                            ForcesLog.d("  │    child='${child.name}' number='${child.number}'")
                        }

                        allChildSelections.add(linkSelection)
                    }
                }
            }
            ForcesLog.d("  │")

            // Recursively process nested groups
            ForcesLog.d("  │  Nested Groups: ${group.selectionEntryGroups?.size ?: 0}")
            group.selectionEntryGroups?.filterIsInstance<SelectionEntryGroupVO>()?.forEach { nested ->
                processNestedGroup(nested, listOf(group.id))
            }

            ForcesLog.d("  └─ Done with group: ${group.name}")
        }

        ForcesLog.d("========================================")
        ForcesLog.d("Total selections added to '${entry.name}': ${allChildSelections.size}")
        allChildSelections.forEach { sel ->
            ForcesLog.d("  - ${sel.name} (entryId: ${sel.entryId}, entryGroupId: ${sel.entryGroupId})")
        }
        ForcesLog.d("========================================")

        // Categories, profiles and rules for this entry
        val categories: MutableList<CategoryVO> = mutableListOf()
        // Only profiles visible for this force and catalogue
        val profiles = gatherProfilesFor(entry, resources)
            .filterVisibleProfiles(forceEntry, forceSelections, from.id)

        // Rule sources for this entry; filtered once the selection is built
        val ruleSources = gatherRuleSources(entry, resources)

        // Add categories from the entry's category links
        entry.categoryLinks?.filterIsInstance<CategoryLinkVO>()?.forEach { categoryLink ->
            categoryFor(categoryLink, resources)?.let { categories.add(it) }
        }

        // Handle MODIFIER TYPE "setPrimary" to set the primary category.
        entry.processSetPrimaryCategoryModifiersOnEntry(categories, resources, forceEntry, forceSelections)

        // Process self-scoped category-add modifiers once per entry.
        entry.processSelfCategoryAddModifiersOnEntry(categories, resources, forceEntry, forceSelections)

        // Build fullEntryId: if ancestorPath is empty, entryId is just the entry's ID
        val fullEntryId = if (ancestorPath.isNotEmpty()) {
            (ancestorPath + entry.id).joinToString(separator = "::")
        } else {
            // Example: ancestorPath ["a","b"] and entry "e" give "a::b::e". Callers that build
            // this entry from a link overwrite it with a path that includes the link id.
            entry.id
        }

        // Generate unique ID for the selection wrapper
        val selectionId = UUIDGenerator.generateId()

        // Number "1" and a null entryGroupId are defaults that callers overwrite. The rules start
        // as every gathered source so the selection is complete when handed to the evaluators;
        // they are narrowed below.
        val selection = SelectionVO(
            id = selectionId,
            name = entry.name,
            customName = null,
            entryId = fullEntryId,
            entryGroupId = null,
            number = "1",
            type = entry.type,
            isUnmodified = null,
            modifiers = null,
            conditionGroups = null,
            profiles = ArrayList(profiles),
            costs = entry.costs,
            selections = ArrayList(allChildSelections),
            rules = ArrayList(ruleSources.map { it.rule }),
            categories = ArrayList(categories)
        )

        // Apply name modifiers to the selection name BEFORE filtering rules
        val modifiedName = ModifierEvaluator.evaluateNameModifiers(selection, entry)
        selection.name = modifiedName

        // Keep only the rules visible at construction time
        selection.rules = ArrayList(
            ruleSources.visibleRulesAtConstruction(
                selection = selection,
                forceEntry = forceEntry,
                forceSelections = forceSelections,
                resources = resources
            )
        )

        // Handle MODIFIER TYPE "add" for entry links
        val existingSelections = selection.selections ?: ArrayList()

        // After the selection is built, each link constraint is evaluated against it. A result of
        // Add appends the link's target unless a child with the expected entryId is already
        // present. Only shared entries are searched for that target.
        entry.entryLinks?.filterIsInstance<EntryLinkVO>()?.forEach { entryLink ->
            entryLink.constraints?.filterIsInstance<ConstraintVO>()?.forEach { constraint ->
                val operation = ConstraintEvaluator.operate(constraint, selection)
                if (operation == ConstraintEvaluator.Operation.Add) {
                    // This follows the same pattern the link path above assigns, ancestorPath +
                    // link id + target id. A child already added there is therefore not added a
                    // second time by an Add operation.
                    val expectedEntryId = (ancestorPath + entryLink.id + entryLink.targetId).joinToString(separator = "::")
                    val alreadyExists = existingSelections.any { it.entryId == expectedEntryId }
                    if (!alreadyExists) {
                        val targetEntry = resources.sharedSelectionEntries[entryLink.targetId]
                        if (targetEntry != null) {
                            val childSelection = SelectionConstructor.construct(
                                entryLink = entryLink,
                                resources = resources,
                                to = targetEntry,
                                from = from,
                                linked = linked,
                                ancestorPath = ancestorPath
                            )
                            existingSelections.add(childSelection)
                        }
                    }
                }
            }
        }
        // The assignment also covers the case where selections was null and a new list was
        // created.
        selection.selections = existingSelections

        // This runs last, after the Add-operation children have been appended.
        selection.normalizeLineCosts(resources, entry.costs)

        return selection
    }


}
