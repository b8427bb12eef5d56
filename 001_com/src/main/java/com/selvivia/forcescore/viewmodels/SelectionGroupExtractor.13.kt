package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources

class SelectionGroupExtractor(private val resources: RosterEditingResources) {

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
                                    isAlreadySelected = true,
                                    isRequired = true,
                                    currentCost = weaponEntry.costs,
                                    currentProfiles = weaponEntry.profiles,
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
                                    isExpandable = true,
                                    childOptions = weaponOptions,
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
                    isAlreadySelected = isAlreadySelected,
                    isRequired = isRequired,
                    currentCost = nestedEntry.costs,
                    currentProfiles = nestedEntry.profiles,
                    rules = nestedEntry.rules,
                    parentGroupId = containerOption.id,
                    maxAmount = if (max > 0) max else null,
                    currentCount = currentCount,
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
                    isAlreadySelected = isAlreadySelected,
                    isRequired = isRequired,
                    currentCost = linkedEntry.costs,
                    currentProfiles = linkedEntry.profiles,
                    rules = linkedEntry.resolvedRulesFor(resources),
                    parentGroupId = containerOption.id
                )
            )
        }
        
        return nestedOptions
    }

}
