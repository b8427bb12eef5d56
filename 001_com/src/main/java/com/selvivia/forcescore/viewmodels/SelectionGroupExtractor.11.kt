package com.selvivia.forcescore.viewmodels

import androidx.compose.runtime.internal.StabilityInferred
import com.selvivia.bsparse.vo.ConstraintVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources

@StabilityInferred(parameters = 0)
class SelectionGroupExtractor(
    private val resources: RosterEditingResources
) {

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
            val modelCount = parentSelection?.number?.toIntOrNull()?: 1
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
                    sourceEntry = entry,
                    sourceGroup = group,
                    isSelected = selectedIds.contains(entry.id) || (parentSelection!=null && currentCount>0),
                    isRequired = isRequired,
                    costs = entry.costs,
                    profiles = entry.profiles,
                    rules = resolvedRulesFor(entry, resources),
                    parentId = parentId,
                    maxConstraint = max,
                    currentCount = if(parentSelection!=null) currentCount else null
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
                    val modelCount = parentSelection?.number?.toIntOrNull()?: 1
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
                            sourceEntry = linkedEntry,
                            sourceGroup = group,
                            isSelected = if(parentSelection!=null) currentCount>0 else selectedIds.contains(link.targetId),
                            isRequired = isRequired,
                            costs = link.costs ?: linkedEntry.costs,
                            profiles = linkedEntry.profiles,
                            rules = resolvedRulesFor(linkedEntry, resources),
                            parentId = parentId,
                            maxConstraint = max,
                            currentCount = if(parentSelection!=null) currentCount else null
                        )
                    )
                    ForcesLog.d("    ✓ Added to options (visible, max=$max, current=$currentCount)")
                }
            }
        }

        return options
    }

}
