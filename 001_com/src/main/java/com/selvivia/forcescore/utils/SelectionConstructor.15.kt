package com.selvivia.forcescore.utils

import com.selvivia.bsparse.vo.ConstraintVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.forcescore.helpers.ForcesLog

object SelectionConstructor {


    /**
     * Process a nested selection entry group and add mandatory entries.
     * Handles both entryLinks (shared selection entries) and inline selectionEntries.
     *
     * @param resources Resources for looking up shared selection entries
     * @param from The catalogue containing the nested group
     * @param linked Linked/included catalogues for resolving shared entries
     * @param collectiveCount Override count for collective units
     * @param ancestorPath Accumulates selectionEntryGroup/entryLink ids for stable identity
     * @param allChildSelections The list to add selections to
     * @param forceEntry The ForceEntryVO for building visibility context
     * @param forceSelections All current selections for building visibility context
     * @param nestedGroup The group to process
     * @param groupPath Ids of the enclosing nested groups
     */
    private fun processNestedGroup(
        resources: RosterEditingResourcesInterface,
        from: CatalogueVO,
        linked: List<CatalogueVO>,
        collectiveCount: Int?,
        ancestorPath: List<String>,
        allChildSelections: MutableList<SelectionVO>,
        forceEntry: ForceEntryVO,
        forceSelections: List<SelectionVO>,
        nestedGroup: SelectionEntryGroupVO,
        groupPath: List<String>
    ) {
        // Precedence for auto-adding: an explicit resolved default wins; otherwise the first
        // visible link with defaultAmount "1"; otherwise the sole inline entry when the group has
        // min ≥ 1. Inline entries with their own min constraint are added after that regardless,
        // and deeper groups are recursed into last.
        ForcesLog.d("  │  ┌─ Processing NESTED group: ${nestedGroup.name} " +
                    "(ID: ${nestedGroup.id})")
        ForcesLog.d("  │  │  defaultSelectionEntryId: ${nestedGroup.defaultSelectionEntryId}")
        ForcesLog.d("  │  │  Has ${nestedGroup.selectionEntries?.size ?: 0} entries")
        nestedGroup.selectionEntries?.forEach { entry ->
            ForcesLog.d("  │  │    - ${entry.name} (ID: ${entry.id})")
        }

        // Check if the group itself has min=1
        val nestedGroupHasMin = nestedGroup.constraints?.any { constraint ->
            constraint.type == "min" &&
            constraint.scope == "parent" &&
            (constraint.value.toIntOrNull() ?: 0) >= 1
        } ?: false
        // A min value that does not parse as an Int, such as "1.0", counts as 0 here, so the group
        // is treated as having no minimum.
        ForcesLog.d("  │  │  Group has min=1: $nestedGroupHasMin")

        // Debug: show all constraints
        nestedGroup.constraints?.forEach { constraint ->
            ForcesLog.d("  │  │    constraint: ${constraint.type} ${constraint.field} = ${constraint.value} (scope: ${constraint.scope})")
        }

        // Add default from this nested group (handles both entryId and entryLink)
        val resolvedDefaultId = resolvedDefaultId(nestedGroup, resources)
        // Inline entries are searched before entryLinks. If the id matches neither, or the link's
        // target cannot be resolved, nothing is added and no error is raised.
        if (resolvedDefaultId != null) {
            // Try to find in inline entries first
            val defaultEntryFromEntries = nestedGroup.selectionEntries?.filterIsInstance<SelectionEntryVO>()?.find {
                it.id == resolvedDefaultId
            }
            if (defaultEntryFromEntries != null) {
                ForcesLog.d("  │  │  ✓ Adding DEFAULT from nested group: ${defaultEntryFromEntries.name}")
                val nestedSelection = construct(defaultEntryFromEntries, resources, from, linked, count = collectiveCount, ancestorPath = ancestorPath)
                stampCollectiveCount(collectiveCount, nestedSelection)
                // The group path joins outer ancestors, enclosing nested groups and this group,
                // for example ["a"] + ["b"] + "c" gives "a::b::c".
                val nestedGroupPathJoined = (ancestorPath + groupPath + nestedGroup.id).joinToString("::")
                nestedSelection.entryGroupId = nestedGroupPathJoined.ifEmpty { nestedGroup.id }
                nestedSelection.group = nestedGroup.name
                ForcesLog.d("  │  │    → Added: ${nestedSelection.name} (ID: ${nestedSelection.id}, entryId: ${nestedSelection.entryId}, entryGroupId: ${nestedSelection.entryGroupId})")
                allChildSelections.add(nestedSelection)
            } else {
                // Try to find as entryLink
                val defaultLink = nestedGroup.entryLinks?.filterIsInstance<EntryLinkVO>()?.find {
                    it.id == resolvedDefaultId
                }
                if (defaultLink != null) {
                    // Look up shared selection entry in this catalogue and linked catalogues
                    val sharedEntry = resources.sharedSelectionEntries[defaultLink.targetId]
                        ?: linked.firstNotNullOfOrNull { cat ->
                            cat.sharedSelectionEntries?.filterIsInstance<SelectionEntryVO>()?.find { it.id == defaultLink.targetId }
                        }

                    if (sharedEntry != null) {
                        ForcesLog.d("  │  │  ✓ Adding DEFAULT entryLink from nested group: ${defaultLink.name}")
                        val nestedSelection = construct(defaultLink, resources, sharedEntry, from, linked, count = collectiveCount, ancestorPath = ancestorPath)
                        stampCollectiveCount(collectiveCount, nestedSelection)
                        // Link-based selections get a path-qualified entryId, for example
                        // ancestorPath ["g1"], link "l2", target "s3" gives "g1::l2::s3". Inline
                        // entries keep the entryId that construct assigned.
                        nestedSelection.entryId = (ancestorPath + defaultLink.id + sharedEntry.id).joinToString("::")
                        val nestedGroupPathJoined = (ancestorPath + groupPath + nestedGroup.id).joinToString("::")
                        nestedSelection.entryGroupId = nestedGroupPathJoined.ifEmpty { nestedGroup.id }
                        nestedSelection.group = nestedGroup.name
                        ForcesLog.d("  │  │    → Added: ${nestedSelection.name} (ID: ${nestedSelection.id}, entryId: ${nestedSelection.entryId}, entryGroupId: ${nestedSelection.entryGroupId})")
                        allChildSelections.add(nestedSelection)
                    }
                }
            }
        } else {
            // No explicit default, but check for entryLinks with defaultAmount="1"
            val entryLinksWithDefaults = nestedGroup.entryLinks?.filterIsInstance<EntryLinkVO>()
            // A link qualifies only if its target is present in the resources' shared entries, is
            // not hidden, and has defaultAmount exactly "1". Only the first such link is added.
            val defaultAmountLink = entryLinksWithDefaults?.find { link ->
                val sharedEntry = resources.sharedSelectionEntries[link.targetId]
                sharedEntry != null && sharedEntry.hidden != "true" && link.defaultAmount == "1"
            }

            if (defaultAmountLink != null) {
                // Look up shared selection entry in this catalogue and linked catalogues
                val sharedEntry = resources.sharedSelectionEntries[defaultAmountLink.targetId]
                    ?: linked.firstNotNullOfOrNull { cat ->
                        cat.sharedSelectionEntries?.filterIsInstance<SelectionEntryVO>()?.find { it.id == defaultAmountLink.targetId }
                    }

                if (sharedEntry != null) {
                    ForcesLog.d("  │  │  ✓ Adding defaultAmount entryLink from nested group: ${defaultAmountLink.name}")
                    val nestedSelection = construct(defaultAmountLink, resources, sharedEntry, from, linked, count = collectiveCount, ancestorPath = ancestorPath)
                    stampCollectiveCount(collectiveCount, nestedSelection)
                    nestedSelection.entryId = (ancestorPath + defaultAmountLink.id + sharedEntry.id).joinToString("::")
                    val nestedGroupPathJoined = (ancestorPath + groupPath + nestedGroup.id).joinToString("::")
                    nestedSelection.entryGroupId = nestedGroupPathJoined.ifEmpty { nestedGroup.id }
                    nestedSelection.group = nestedGroup.name
                    ForcesLog.d("  │  │    → Added: ${nestedSelection.name} (ID: ${nestedSelection.id}, entryId: ${nestedSelection.entryId}, entryGroupId: ${nestedSelection.entryGroupId})")
                    allChildSelections.add(nestedSelection)
                }
            } else if (nestedGroupHasMin) {
                // Check if only one entry exists - if so, add it
                if (nestedGroup.selectionEntries?.size == 1) {
                    nestedGroup.selectionEntries?.firstOrNull()?.let { entry ->
                        ForcesLog.d("  │  │  ✓ Adding only entry from nested group (min≥1, no default, single option): ${entry.name}")
                        val nestedSelection = construct(entry, resources, from, linked, count = collectiveCount, ancestorPath = ancestorPath)
                        stampCollectiveCount(collectiveCount, nestedSelection)
                        val nestedGroupPathJoined = (ancestorPath + groupPath + nestedGroup.id).joinToString("::")
                        nestedSelection.entryGroupId = nestedGroupPathJoined.ifEmpty { nestedGroup.id }
                        nestedSelection.group = nestedGroup.name
                        ForcesLog.d("  │  │    → Added: ${nestedSelection.name} (ID: ${nestedSelection.id}, entryGroupId: ${nestedSelection.entryGroupId})")
                        allChildSelections.add(nestedSelection)
                    }
                } else {
                    ForcesLog.d("  │  │  ✗ Skipping nested group: no default and no min=1")
                }
            } else {
                ForcesLog.d("  │  │  ✗ Skipping nested group: no default and no min=1")
            }
        }

        // Add any inline entries with min constraints from this nested group
        nestedGroup.selectionEntries?.filterIsInstance<SelectionEntryVO>()?.forEach { entry ->
            val hasMin = entry.constraints?.filterIsInstance<ConstraintVO>()?.any { constraint ->
                hasMinimumConstraint(constraint)
            } ?: false
            // The resolved default is excluded because it was already added above.
            if (hasMin && entry.id != resolvedDefaultId) {
                ForcesLog.d("  │  │  ✓ Adding entry with min=1 from nested group: ${entry.name}")
                val nestedSelection = construct(entry, resources, from, linked, count = collectiveCount, ancestorPath = ancestorPath)
                stampCollectiveCount(collectiveCount, nestedSelection)
                val nestedGroupPathJoined = (ancestorPath + groupPath + nestedGroup.id).joinToString("::")
                nestedSelection.entryGroupId = nestedGroupPathJoined.ifEmpty { nestedGroup.id }
                nestedSelection.group = nestedGroup.name
                ForcesLog.d("  │  │    → Added: ${nestedSelection.name} (ID: ${nestedSelection.id}, entryGroupId: ${nestedSelection.entryGroupId})")
                allChildSelections.add(nestedSelection)
            }
        }

        // Check if this group has explicit min=0 constraint in the model
        // Groups with min=0 represent optional upgrades/alternatives that should NOT be auto-added
        val hasExplicitMinZero = nestedGroup.constraints?.filterIsInstance<ConstraintVO>()?.any { constraint ->
            constraint.type == "min" && (constraint.value.toDoubleOrNull() ?: 0.0) == 0.0
        } ?: false

        // An unparseable min value counts as 0.0, and min constraints of any scope count. This
        // stops only the descent into deeper groups, because this group's own default and min
        // entries were already added.
        if (!hasExplicitMinZero) {
            // Recursively process deeper nested groups only if min != 0
            nestedGroup.selectionEntryGroups?.filterIsInstance<SelectionEntryGroupVO>()?.forEach { deeperNestedGroup ->
                // Check if this deeper group should be visible
                if (shouldGroupBeHidden(deeperNestedGroup, forceEntry, forceSelections)) {
                    ForcesLog.d("  │  │  ⊘ Skipping deeper group: ${deeperNestedGroup.name} (hidden)")
                    return@forEach
                }
                // groupPath grows by this group's id at each level while ancestorPath is passed on
                // unchanged, so deeper selections get ids such as ancestor::outer::inner.
                processNestedGroup(
                    resources, from, linked, collectiveCount, ancestorPath, allChildSelections, forceEntry, forceSelections,
                    deeperNestedGroup, groupPath + nestedGroup.id
                )
            }
        }
        ForcesLog.d("  │  └─ Done with nested group: ${nestedGroup.name}")
    }
}
