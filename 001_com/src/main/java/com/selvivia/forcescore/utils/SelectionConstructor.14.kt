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

    // Adds the selections a selection entry group contributes: its own entries, entry links,
    // nested groups and linked groups, and how many of each.
    private fun processSelectionEntryGroup(
        currentPath: List<String>,
        forceEntry: ForceEntryVO?,
        forceSelections: List<SelectionVO>,
        resources: RosterEditingResourcesInterface,
        selections: MutableList<SelectionVO>,
        from: CatalogueVO,
        linked: List<CatalogueVO>,
        collectiveCount: Int?,
        sharedSelectionEntryGroup: SelectionEntryGroupVO,
        groupAncestorPath: List<String> = currentPath,
        requiredFromOutside: Boolean = false,
    ) {
        ForcesLog.d("      processSelectionEntryGroup: ${sharedSelectionEntryGroup.name} (ID: ${sharedSelectionEntryGroup.id})")
        ForcesLog.d("        defaultSelectionEntryId: ${sharedSelectionEntryGroup.defaultSelectionEntryId}")

        // Check if THIS GROUP itself is hidden due to conditional modifiers
        val groupHidden = shouldGroupBeHidden(sharedSelectionEntryGroup, forceEntry, forceSelections)

        // Skip this entire group (and its nested groups) if it's hidden
        if (groupHidden) {
            ForcesLog.d("        ⊘ Skipping group: hidden by conditional modifier (not Crusade force)")
            return
        }

        val selectionEntriesList = sharedSelectionEntryGroup.selectionEntries
        ForcesLog.d("        Has ${selectionEntriesList?.size ?: 0} selectionEntries")

        val entryLinksList = sharedSelectionEntryGroup.entryLinks
        ForcesLog.d("        Has ${entryLinksList?.size ?: 0} entryLinks")

        val nestedGroupsList = sharedSelectionEntryGroup.selectionEntryGroups
        ForcesLog.d("        Has ${nestedGroupsList?.size ?: 0} nested selectionEntryGroups")

        // Resolve the group's effective default entry id
        val effectiveDefaultId = resolvedDefaultId(sharedSelectionEntryGroup, resources)
        // Any parent-scope min of at least 1 makes the group required. The value is parsed as a
        // double, so "1.0" counts, and unparsable text counts as 0. A requirement passed in from
        // outside always wins.
        val groupIsRequired = requiredFromOutside || (sharedSelectionEntryGroup.constraints?.any {
            it.type == "min" && it.scope == "parent" &&
            (it.value.toDoubleOrNull() ?: 0.0) >= 1.0
        } ?: false)

        // Remember the count to detect whether this group's entries or links add anything
        val selectionsBefore = selections.size

        // Process selection entries in this group
        selectionEntriesList?.filterIsInstance<SelectionEntryVO>()?.forEach { selectionEntry ->
            ForcesLog.d("        Checking entry in group: ${selectionEntry.name} (ID: ${selectionEntry.id})")

            val hasConstraint = selectionEntry.constraints?.filterIsInstance<ConstraintVO>()?.any {
                shouldAutoAdd(it, sharedSelectionEntryGroup.id, selectionEntry, forceEntry, forceSelections, true)
            } ?: false

            // Also use a positive defaultAmount, but only when the entry is not hidden
            val defaultAmount = selectionEntry.defaultAmount?.toDoubleOrNull()?.toInt()
                ?.takeIf { it > 0 && selectionEntry.hidden != "true" }
            // A defaultAmount of "2.0" gives 2. A value of "0", an unparsable value or a hidden
            // entry gives null, so it never triggers an add on its own.
            val hasDefaultAmount = defaultAmount != null

            val isDefault = selectionEntry.id == effectiveDefaultId
            ForcesLog.d("          Has min/auto constraint: $hasConstraint, Is default: $isDefault, hasDefaultAmount: $hasDefaultAmount")
            selectionEntry.constraints?.filterIsInstance<ConstraintVO>()?.forEach { c ->
                ForcesLog.d("            constraint: type=${c.type}, scope=${c.scope}, value=${c.value}, automatic=${c.automatic}")
            }

            // The group default is only added on its own when the group itself is required
            val isRequiredGroupDefault = isDefault && groupIsRequired

            if (hasConstraint || hasDefaultAmount || isRequiredGroupDefault) {
                ForcesLog.d("          ✓ Will add entry: ${selectionEntry.name} (hasMinOrAuto=$hasConstraint, hasDefaultAmount=$hasDefaultAmount, isDefault=$isRequiredGroupDefault)")
                // When only isRequiredGroupDefault applies, defaultAmount is null and entryMin
                // falls back to 1. On the constraint path, values "2" and "0.5" give max(2, 0) =
                // 2.
                val entryMin = if (hasConstraint) {
                    // Use the largest auto-add minimum, but at least 1
                    val minFromConstraints = selectionEntry.constraints?.filterIsInstance<ConstraintVO>()?.filter {
                        shouldAutoAdd(it, sharedSelectionEntryGroup.id, selectionEntry, forceEntry, forceSelections, true)
                    }?.mapNotNull { it.value.toDoubleOrNull()?.toInt() }?.maxOrNull() ?: 0
                    if (minFromConstraints >= 1) minFromConstraints else 1
                } else {
                    defaultAmount ?: 1
                }

                // Unparsable constraint values are dropped. With no auto-add constraint on the
                // group, groupMin is 0 and no slack can arise from it.
                val groupMin = sharedSelectionEntryGroup.constraints?.filterIsInstance<ConstraintVO>()
                    ?.filter { shouldAutoAdd(it, sharedSelectionEntryGroup.id) }
                    ?.mapNotNull { it.value.toDoubleOrNull()?.toInt() }
                    ?.maxOrNull() ?: 0
                // The entry's own smallest non-negative max-selections limit
                val entryMax = selectionEntry.constraints?.filterIsInstance<ConstraintVO>()
                    ?.filter { it.type == "max" && it.field == "selections" }
                    ?.mapNotNull { it.value.toDoubleOrNull()?.toInt() }
                    ?.filter { it >= 0 }
                    ?.minOrNull()

                // The group default, or the sole model able to carry the group minimum,
                // takes up the part of the group minimum the mandatory members don't cover
                val absorbsGroupSlack = isDefault ||
                    soleAbsorbingModel(sharedSelectionEntryGroup)?.id == selectionEntry.id
                val mandatoryReserve = mandatoryMembersMin(sharedSelectionEntryGroup, selectionEntry.id)
                val ownDefaultAmount = if (absorbsGroupSlack) {
                    // Unlike the defaultAmount read above, this uses toIntOrNull, so "1.0" gives 0
                    // here.
                    selectionEntry.defaultAmount?.trim()?.toIntOrNull() ?: 0
                } else 0
                // With groupMin 3, a mandatory reserve of 1 and ownDefaultAmount 0, the slack is
                // 2. With entryMin 1 that gives minCount 2, or 1 if the entry's max is 1. The
                // entry max only caps slack; entryMin itself is never capped.
                val groupSlack = maxOf(groupMin - mandatoryReserve, ownDefaultAmount)
                val minCount = if (absorbsGroupSlack && groupSlack > entryMin) {
                    if (entryMax != null && groupSlack > entryMax) {
                        ForcesLog.d("          Group slack ($groupSlack) exceeds default entry's own max ($entryMax); capping at entry max")
                        entryMax
                    } else {
                        ForcesLog.d("          Using group slack ($groupSlack of min $groupMin) instead of entry minimum ($entryMin) for default entry")
                        groupSlack
                    }
                } else entryMin

                // Collective entries, upgrades and models needing more than one become a single
                // selection whose number holds the count. Other entries become minCount separate
                // selections with no number set.
                val needsCollectiveAdd = selectionEntry.collective == "true" ||
                    selectionEntry.type == "upgrade" ||
                    (selectionEntry.type == "model" && minCount > 1)
                if (needsCollectiveAdd) {
                    // One selection carrying the whole count
                    val sel = construct(selectionEntry, resources, from, linked, collectiveCount ?: minCount, null, currentPath)
                    // The ancestor ids plus this group's id are joined with "::". For example,
                    // ["a", "b"] with group "c" gives "a::b::c".
                    sel.entryGroupId = (groupAncestorPath + sharedSelectionEntryGroup.id).joinToString("::")
                    sel.group = sharedSelectionEntryGroup.name
                    sel.number = (collectiveCount ?: minCount).toString()
                    selections.add(sel)
                } else {
                    // minCount can be 0 when an entry max of 0 caps the slack, and then nothing is
                    // added here.
                    repeat(minCount) {
                        val sel = construct(selectionEntry, resources, from, linked, collectiveCount, null, currentPath)
                        sel.entryGroupId = (groupAncestorPath + sharedSelectionEntryGroup.id).joinToString("::")
                        sel.group = sharedSelectionEntryGroup.name
                        selections.add(sel)
                    }
                }
            }
        }

        // Seed the group default once for each auto-add constraint on the group itself
        val autoAddConstraints = sharedSelectionEntryGroup.constraints?.filterIsInstance<ConstraintVO>()?.filter {
            // This is the single-argument form of shouldAutoAdd, with no group or entry context.
            shouldAutoAdd(it)
        } ?: emptyList()

        autoAddConstraints.forEach {
            seedDefault(
                    effectiveDefaultId, sharedSelectionEntryGroup, collectiveCount, from, linked,
                    resources, currentPath, forceEntry, forceSelections, selections,
            )
        }
        // This applies only when no auto-add constraint already seeded the default, so the outside
        // requirement never seeds it a second time.
        if (autoAddConstraints.isEmpty() && requiredFromOutside) {
            // Required from outside without an auto-add constraint: seed the default anyway
            seedDefault(
                    effectiveDefaultId, sharedSelectionEntryGroup, collectiveCount, from, linked,
                    resources, currentPath, forceEntry, forceSelections, selections,
            )
        }

        // Process entry links in this group
        sharedSelectionEntryGroup.entryLinks?.filterIsInstance<EntryLinkVO>()?.forEach { entryLink ->
            // Check if this entry link has minimum constraints
            val linkHasConstraint = entryLink.constraints?.filterIsInstance<ConstraintVO>()?.any {
                shouldAutoAdd(it, sharedSelectionEntryGroup.id)
            } ?: false

            ForcesLog.d("        EntryLink in group: ${entryLink.name} (hasMinOrAuto: $linkHasConstraint)")
            entryLink.constraints?.filterIsInstance<ConstraintVO>()?.forEach { c ->
                ForcesLog.d("          constraint: type=${c.type}, scope=${c.scope}, value=${c.value}, automatic=${c.automatic}")
            }
            ForcesLog.d("          Looking up entryLink targetId: ${entryLink.targetId}")

            // Resolve the link target from the resources first, then from the linked catalogues
            var sharedSelectionEntry = resources.sharedSelectionEntries[entryLink.targetId]
            if (sharedSelectionEntry == null) {
                ForcesLog.d("          Not in resources, searching ${linked.size} linked catalogues...")
                for (linkedCatalogue in linked) {
                    sharedSelectionEntry = linkedCatalogue.sharedSelectionEntries?.filterIsInstance<SelectionEntryVO>()?.find { it.id == entryLink.targetId }
                    if (sharedSelectionEntry != null) {
                        ForcesLog.d("          ✓ Found in linked catalogue: ${linkedCatalogue.name}")
                        break
                    }
                }
            }

            // A target that cannot be found counts as not visible, so every target-based flag
            // below is false.
            val targetVisible = sharedSelectionEntry != null && sharedSelectionEntry.hidden != "true"

            val linkTargetHasConstraint = targetVisible && (sharedSelectionEntry?.constraints?.filterIsInstance<ConstraintVO>()?.any {
                shouldAutoAdd(it, sharedSelectionEntryGroup.id, sharedSelectionEntry, forceEntry, forceSelections, true)
            } ?: false)

            // Check for defaultAmount="1" on the visible target and on the entry link
            val targetHasDefault = targetVisible && sharedSelectionEntry?.defaultAmount == "1"
            // The link's own defaultAmount="1" only counts when the link is not the group default
            val linkHasDefault = targetVisible && entryLink.defaultAmount == "1" && entryLink.id != effectiveDefaultId

            if (linkHasConstraint || linkTargetHasConstraint || targetHasDefault || linkHasDefault) {
                // Minimum count from the link's and the target's constraints, at least 1
                val linkMinCount = entryLink.constraints?.filterIsInstance<ConstraintVO>()?.filter {
                    shouldAutoAdd(it, sharedSelectionEntryGroup.id)
                }?.mapNotNull { it.value.toDoubleOrNull()?.toInt() }?.maxOrNull() ?: 0

                val targetMinCount = if (linkTargetHasConstraint) {
                    sharedSelectionEntry?.constraints?.filterIsInstance<ConstraintVO>()?.filter {
                        shouldAutoAdd(it, sharedSelectionEntryGroup.id, sharedSelectionEntry, forceEntry, forceSelections, true)
                    }?.mapNotNull { it.value.toDoubleOrNull()?.toInt() }?.maxOrNull() ?: 0
                } else 0

                // A link min of 0 and a target min of 3 give 3. With neither set, minCount is 1.
                val finalMin = maxOf(linkMinCount, targetMinCount)
                val minCount = if (finalMin < 1) 1 else finalMin
                // A link can pass the check above on its own constraint while its target is
                // missing. In that case nothing is added.
                sharedSelectionEntry?.let { targetEntry ->
                    ForcesLog.d("          ✓ Adding from entryLink: ${targetEntry.name} (type=${targetEntry.type})")
                    // Check if this entry link points to a pool entry
                    val isPoolEntry = targetEntry.collective != "true" && targetEntry.type != "upgrade"

                    if (isPoolEntry) {
                        // The first min and first max constraints are taken regardless of scope or
                        // field. They are parsed with toIntOrNull, so "2.0" reads as 0.
                        val groupPointLimitMin = sharedSelectionEntryGroup.constraints?.filterIsInstance<ConstraintVO>()?.find { it.type == "min" }?.value?.toIntOrNull() ?: 0
                        val groupPointLimitMax = sharedSelectionEntryGroup.constraints?.filterIsInstance<ConstraintVO>()?.find { it.type == "max" }?.value?.toIntOrNull() ?: 0

                        // Pool size: the group minimum when set, otherwise minCount
                        val poolSize = if (groupPointLimitMin > 0) groupPointLimitMin else minCount

                        // Pool maximum: the group maximum when set, otherwise the link's own maximum
                        val entryLinkMax = if (groupPointLimitMax > 0) groupPointLimitMax else
                            entryLink.constraints?.filterIsInstance<ConstraintVO>()?.find { it.type == "max" }?.value?.toIntOrNull() ?: 0

                        // Only use the pool size when it is above 1; otherwise use minCount
                        val collectiveCount = if (poolSize > 1) poolSize else minCount
                        val sel = construct(entryLink, resources, targetEntry, from, linked, collectiveCount, null, currentPath)
                        sel.entryGroupId = (groupAncestorPath + sharedSelectionEntryGroup.id).joinToString("::")
                        sel.group = sharedSelectionEntryGroup.name
                        sel.number = collectiveCount.toString()
                        selections.add(sel)
                    } else {
                        // Non-pool targets use the caller's collectiveCount when it is given, and
                        // minCount otherwise.
                        val sel = construct(entryLink, resources, targetEntry, from, linked, collectiveCount ?: minCount, null, currentPath)
                        sel.entryGroupId = (groupAncestorPath + sharedSelectionEntryGroup.id).joinToString("::")
                        sel.group = sharedSelectionEntryGroup.name
                        sel.number = (collectiveCount ?: minCount).toString()
                        selections.add(sel)
                    }
                }
            }
        }

        // Fallback: if this group's entries and links added nothing, and the group has a
        // parent-scope minimum of at least 1, no default and exactly one direct entry,
        // auto-select that entry.
        val selectionsAfter = selections.size
        // The baseline was taken before entries, default seeding and links. Anything seeded by
        // seedDefault therefore also suppresses this fallback. Nested groups run later and do not
        // affect it.
        if (selectionsAfter == selectionsBefore) {
            val groupHasMin = sharedSelectionEntryGroup.constraints?.any {
                // Unlike groupIsRequired, this parses with toIntOrNull, so a min of "1.0" does not
                // count here.
                it.type == "min" && it.scope == "parent" && (it.value.toIntOrNull() ?: 0) >= 1
            } ?: false
            val hasNoDefault = effectiveDefaultId == null
            val directEntries = sharedSelectionEntryGroup.selectionEntries
            val singleOption = (directEntries?.size ?: 0) == 1

            // Only direct selection entries are counted. A group with one entry plus any links
            // still counts as a single option.
            if (groupHasMin && hasNoDefault && singleOption && directEntries != null) {
                val singleEntry = directEntries.first()
                ForcesLog.d("        ✓ Auto-selecting only entry: ${singleEntry.name} (group has min≥1, no default, single option)")
                val selection = construct(singleEntry, resources, from, linked, collectiveCount, forceEntry, currentPath)
                selection.entryGroupId = (groupAncestorPath + sharedSelectionEntryGroup.id).joinToString("::")
                selection.group = sharedSelectionEntryGroup.name
                selections.add(selection)
            }
        }

        // Process nested groups (depth-first, continue through all levels)
        sharedSelectionEntryGroup.selectionEntryGroups?.filterIsInstance<SelectionEntryGroupVO>()?.forEach { nestedGroup ->
            ForcesLog.d("        Processing nested group: ${nestedGroup.name} (ID: ${nestedGroup.id})")
            // Nested groups never inherit requiredFromOutside. They are reached only through their
            // own constraints, and their path is extended by this group's id.
            processSelectionEntryGroup(currentPath, forceEntry, forceSelections, resources, selections, from, linked, collectiveCount, nestedGroup, groupAncestorPath + sharedSelectionEntryGroup.id, requiredFromOutside = false)
        }

        // Process selectionEntryGroup-type entry links as linked groups
        sharedSelectionEntryGroup.entryLinks
            ?.filterIsInstance<EntryLinkVO>()
            ?.filter { it.type == "selectionEntryGroup" }
            ?.forEach linked@ { linkSeg ->
                val isHidden = shouldLinkBeHidden(linkSeg, forceEntry, forceSelections)
                if (isHidden) {
                    return@linked
                }
                // Lookup order matches entry links: resources first, then linked catalogues, first
                // match wins. An unresolved target is skipped below.
                val targetGroup = resources.sharedSelectionEntryGroups[linkSeg.targetId]
                    ?: run {
                        var found: SelectionEntryGroupVO? = null
                        for (linkedCat in linked) {
                            found = linkedCat.sharedSelectionEntryGroups?.filterIsInstance<SelectionEntryGroupVO>()?.find { it.id == linkSeg.targetId }
                            if (found != null) break
                        }
                        found
                    }
                val hasMin = targetGroup?.constraints?.filterIsInstance<ConstraintVO>()?.any {
                    hasMinimumConstraint(it)
                } ?: false
                val outerGroupHasMin = sharedSelectionEntryGroup.constraints?.filterIsInstance<ConstraintVO>()?.any {
                    hasMinimumConstraint(it)
                } ?: false
                // The count includes this link itself, so a count of 1 means the link is the
                // group's only member.
                val outerMemberCount = (sharedSelectionEntryGroup.selectionEntries?.size ?: 0) +
                    (sharedSelectionEntryGroup.entryLinks?.size ?: 0) +
                    (sharedSelectionEntryGroup.selectionEntryGroups?.size ?: 0)
                // The link itself may carry a minimum
                val linkHasMin = linkSeg.constraints?.filterIsInstance<ConstraintVO>()?.any { hasMinimumConstraint(it) } ?: false
                // The outer group's minimum only reaches this link when it is the sole member
                // or the group default
                val linkRequired = linkHasMin || outerGroupHasMin &&
                    (outerMemberCount == 1 || effectiveDefaultId == linkSeg.id)
                // Skip the link when the outer group defaults to another member
                val outerChoseAnother = effectiveDefaultId != null && effectiveDefaultId != linkSeg.id

                if (targetGroup != null && (hasMin || linkRequired) && !outerChoseAnother) {
                    ForcesLog.d("        Processing linked SEG: ${targetGroup.name} (ID: ${targetGroup.id}, hasMin=$hasMin, requiredFromOutside=$linkRequired)")
                    // The requirement is passed down only when the target group has no minimum of
                    // its own. A target with its own minimum is driven by its own constraints
                    // instead.
                    processSelectionEntryGroup(currentPath, forceEntry, forceSelections, resources, selections, from, linked, collectiveCount, targetGroup, groupAncestorPath + sharedSelectionEntryGroup.id, requiredFromOutside = linkRequired && !hasMin)
                }
            }
    }

    private fun stampCollectiveCount(collectiveCount: Int?, sel: SelectionVO) {
        // Null, 0 and 1 leave the existing number unchanged; only counts above 1 overwrite it.
        if (collectiveCount != null && collectiveCount > 1) {
            sel.number = collectiveCount.toString()
        }
    }
}
