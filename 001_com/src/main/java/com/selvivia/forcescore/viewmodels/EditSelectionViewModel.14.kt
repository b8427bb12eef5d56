package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.modifiers.LiftedMandatoryChildren
import com.selvivia.forcescore.utils.SelectionConstructor
import com.rickclephas.kmp.observableviewmodel.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Editing view model for one selection. Counts are applied to a working copy, which is then
 * published to both the unified and the main state.
 */
open class EditSelectionViewModel(
    private var selection: SelectionVO,
    private val resources: RosterEditingResources,
    private val roster: RosterVO?
) : ViewModel() {

    /**
     * Holds the per-option counts published after each count change.
     */
    private val _unifiedState = MutableStateFlow(UnifiedSelectionState())

    // StateFlow for reactive state management
    private val _state = kotlinx.coroutines.flow.MutableStateFlow(EditSelectionState())

    // Sets the count of an option's selections, creating, resizing or removing them under the
    // matching container, then publishes the new state.
    private fun updateSelectionCountUnreconciled(id: String, num: Int) {
        // Marked dirty first, so even a call whose option is not found counts as an edit.
        markDirty()
        ForcesLog.d("DEBUG updateSelectionCount: optionId=$id, count=$num")

        // 1. Resolve typed option
        val option = findOptionById(id)
        if (option == null) {
            ForcesLog.d("  ERROR: Option not found for ID: $id")
            return
        }
        ForcesLog.d("  Found option: ${option.displayName}")
        ForcesLog.d("  Has selectionEntry: ${option.selectionEntry != null}")
        ForcesLog.d("  Has entryLink: ${option.entryLink != null}")

        // 2. Prepare for mutation
        var latestSelection = _state.value.selection.copy()

        // Capture the BASE model name for name restoration later
        val currentEntry = _state.value.selectionEntry
        // Captured before any mutation so name modifiers start from the entry's base name, not
        // from a previously modified one.
        val baseModelName = currentEntry?.name ?: latestSelection.name

        // 2. Name-based parsing to locate the correct parent container (UNIFIED PATH)
        val parts = id.split("::")
        // An id with three or more "::" parts is read as parent::...::entry, so "p::l::e" gives
        // parent "p" and target "e". With two parts the last one is the target only when the
        // option has a parent. Otherwise the whole id is matched.
        val parentIdFromPath = if (parts.size >= 3) parts.first() else option.parentId
        val targetEntryIdFromPath = if (parts.size >= 3) {
            parts.last()
        } else if (parts.size >= 2 && option.parentId != null) {
            parts.last()
        } else {
            id
        }

        // The parent is looked up only among the root's direct children: first by selection id,
        // then by an entryId that equals the parent id, ends with it, or has it as the last "::"
        // segment. No match means null, and the edit falls back to the root.
        val searchContainer: com.selvivia.bsparse.vo.SelectionVO? = if (parentIdFromPath != null) {
            val root = latestSelection
            root.selections?.let { rootSels ->
                rootSels.find { it.id == parentIdFromPath }
                    ?: rootSels.find { sel ->
                        sel.entryId == parentIdFromPath ||
                        sel.entryId.endsWith(parentIdFromPath) ||
                        sel.entryId.substringAfterLast("::") == parentIdFromPath
                    }
            }
        } else {
            null
        }

        val effectiveContainer: com.selvivia.bsparse.vo.SelectionVO = searchContainer ?: latestSelection

        // When loading via a link, match on the link's targetId unless the option id is built
        // from the link id and that same target id.
        val resolvedTargetId = option.entryLink?.targetId?.let { tid ->
            if (id != "${option.entryLink?.id}::$tid") tid else null
        }

        // Matching is limited to the effective container's direct children.
        val matchingSelections = effectiveContainer.selections?.filter { sel ->
            matchesOption(targetEntryIdFromPath, resolvedTargetId, sel)
        } ?: emptyList()

        // A number that does not parse counts as 1, and the same rule applies to the final count
        // and the model multipliers below.
        val currentTotalCount = matchingSelections.sumOf { it.number.toIntOrNull() ?: 1 }

        // A count of 0 removes every match, whichever path it was created on. A negative count
        // with no existing match adds nothing, because creation needs a count above 0.
        if (num == 0) {
            // REMOVE ALL matching selections
            val currentSelections = effectiveContainer.selections?.toMutableList() ?: mutableListOf()
            currentSelections.removeAll { sel ->
                matchesOption(targetEntryIdFromPath, resolvedTargetId, sel)
            }
            effectiveContainer.selections = ArrayList(currentSelections)
        } else if (matchingSelections.isNotEmpty()) {
            // MODIFY EXISTING: collective or individual

            // SPECIAL CASE: Model weapon with an existing selection - the count given is per model,
            // but we need to store total count (per-model × number of models)
            if (searchContainer != null && matchingSelections.size == 1) {
                // Taken whenever the option sits under a found container and exactly one selection
                // matches. This is checked before the collective, squad and pool cases, so those
                // never apply inside a container. For example, 2 per model on a 5-model container
                // stores 10.
                val existingSelection = matchingSelections.first()
                val modelNumber = searchContainer.number.toIntOrNull() ?: 1
                val totalNumber = num * modelNumber

                ForcesLog.d("  Updating model weapon count from ${existingSelection.number} to $totalNumber (" +
                    "$num per model × $modelNumber models)")

                existingSelection.number = totalNumber.toString()
                rescaleCostsForNumber(existingSelection)

                // Trigger parent model update to persist the change
                val updatedModelSelections = ArrayList(searchContainer.selections ?: arrayListOf())
                // Reassigns a new list instance so observers notice the change to the child.
                searchContainer.selections = updatedModelSelections
            }
            // STANDARD UPDATE: collective, squad upgrade, or variable-model pool — update the existing
            // selection's count. Dual-path logic:
            //   - Collective/squad/pooled entries: a single SelectionVO. Simply update the number.
            //   - Individual: add/remove full SelectionVO objects.
            else {
                // 1. Collective path: explicit "true" attribute OR a squad upgrade whose models must all be selected together.
                val isCollective = option.selectionEntry?.collective == "true"
                 // A squad upgrade is an upgrade entry with a model child whose parent-scoped min
                 // is above zero and equal to its max, meaning a fixed squad size.
                 val isSquadUpgrade = option.selectionEntry?.type == "upgrade" &&
                     option.selectionEntry.selectionEntries?.any { 
                         it.type == "model" && (it.constraints?.find { c -> c.type == "min" && c.scope == "parent" }?.value?.toIntOrNull() ?: 0) > 0 && 
                         (it.constraints?.find { c -> c.type == "min" && c.scope == "parent" }?.value?.toIntOrNull() == it.constraints?.find { c -> c.type == "max" && c.scope == "parent" }?.value?.toIntOrNull())
                     } == true
                // A model entry with a single matching selection whose number is above 1 is edited
                // in place as one pooled selection rather than split into instances.
                val isVariableModelPool = option.selectionEntry?.type == "model" &&
                    matchingSelections.size == 1 &&
                    (matchingSelections.first().number.toIntOrNull() ?: 1) > 1
                
                if (matchingSelections.size == 1 && (isCollective || isSquadUpgrade || isVariableModelPool)) {
                    val existingSelection = matchingSelections[0]
                    ForcesLog.d("  Updating ${if (isSquadUpgrade) "squad" else "collective"} count from ${existingSelection.number} to $num")
                     // For squad upgrades, update the weapon selections inside
                     if (isSquadUpgrade && existingSelection.selections != null) {
                         // Find how many models per squad (min constraint of the model entry, 2 if absent)
                        val modelEntry = option.selectionEntry?.selectionEntries?.find { it.type == "model" }
                         // Example: 3 squads with a min of 2 models gives 6. Each model child and
                         // its upgrade children are set to that total, not to the squad count.
                         val modelsPerSquad = modelEntry?.constraints?.find { it.type == "min" && it.scope == "parent" }?.value?.toIntOrNull() ?: 2
                         val totalModels = num * modelsPerSquad

                         ForcesLog.d("  Squad upgrade: $num squads × $modelsPerSquad models = $totalModels total models")
                         existingSelection.selections?.forEach { modelSelection ->
                             if (modelSelection.type == "model") {
                                 ForcesLog.d("    Updating model '${modelSelection.name}' number from ${modelSelection.number} to $totalModels")
                                 modelSelection.number = totalModels.toString()
                                 rescaleCostsForNumber(modelSelection)
                                 // Also update weapon selections inside so their costs scale too
                                 modelSelection.selections?.forEach { weaponSel ->
                                     if (weaponSel.type == "upgrade") {
                                         ForcesLog.d("      Updating weapon '${weaponSel.name}' number from ${weaponSel.number} to $totalModels")
                                         weaponSel.number = totalModels.toString()
                                         rescaleCostsForNumber(weaponSel)
                                     }
                                 }
                             }
                         }
                    }
                    // Variable-number model pool: a single SelectionVO holds the pooled model
                    // children, so cascade the new unit count into them.
                    if (isVariableModelPool && existingSelection.selections != null) {
                        // Children are given the new count before the parent's own number is
                        // replaced.
                        cascadeNumber(existingSelection.selections, num.toString())
                    }
                    existingSelection.number = num.toString()
                    rescaleCostsForNumber(existingSelection)
                     // Reassigns a new root list after the nested mutation so the change is picked
                     // up.
                     val updatedSelections = ArrayList(latestSelection.selections ?: arrayListOf())
                    // Reassign a new list so observers see the change
                    latestSelection.selections = updatedSelections
                } else {
                    // 2. INDIVIDUAL PATH: Standard independent duplication
                    val absoluteTarget = num
                    // Only counts matching selections in the effective container. With 3 stored
                    // instances and a target of 5, 2 are constructed; with a target of 1, 2 are
                    // removed.
                    val diff = absoluteTarget - currentTotalCount

                    ForcesLog.d("  Individual model adjustment: diff=$diff (count=$num, currentTotal=$currentTotalCount)")

                    if (diff > 0) {
                        // ADDITION: Create child models via construction
                        val selectionEntry = option.selectionEntry ?: return
                        // These early returns, like the one for an unknown option, leave state
                        // unpublished even though markDirty has already run.
                        val catalogue = resources.catalogue ?: return
                        val linkedCatalogues = resources.linked

                        ForcesLog.d("  Adding $diff new model(s)")

                        val newSelections = (1..diff).map { i ->
                            ForcesLog.d("    Creating model #$i")

                            // Factory Detection: Use link if present, else selectionEntry
                            val child = if (option.entryLink != null) {
                                SelectionConstructor.construct(
                                    link = option.entryLink,
                                    resources = resources,
                                    entry = selectionEntry,
                                    primaryCatalogue = catalogue,
                                    linkedCatalogues = linkedCatalogues
                                )
                            } else {
                                SelectionConstructor.construct(
                                    entry = selectionEntry,
                                    resources = resources,
                                    primaryCatalogue = catalogue,
                                    linkedCatalogues = linkedCatalogues
                                )
                            }
                            child.entryGroupId = option.selectionEntryGroup?.id
                            // Each new instance holds exactly one model, so the instance count and
                            // the summed count stay equal.
                            child.number = "1" // Individual model instance
                            ForcesLog.d("    Created: ${child.name} with ${child.selections?.size ?: 0} nested selections")
                            child
                        }

                        // Update container (local or global) by ADDITION
                        val updatedSelections = effectiveContainer.selections?.toMutableList()
                            ?: mutableListOf()
                        updatedSelections.addAll(newSelections)

                        // Assign back to ensure observers (subsequent reads) see the change
                        effectiveContainer.selections = ArrayList(updatedSelections)
                        ForcesLog.d("  Total selections after adding: ${latestSelection.selections?.size}")

                    } else if (diff < 0) {
                        // REDUCTION: Remove the surplus instances
                        val countToRemove = -diff
                        // The first countToRemove matches, in container order, are removed and the
                        // later ones are kept.
                        val remaining = matchingSelections.drop(countToRemove)

                        val updated = effectiveContainer.selections?.toMutableList()
                            ?: mutableListOf()
                        updated.removeAll { sel ->
                            sel in matchingSelections && sel !in remaining
                        }

                        effectiveContainer.selections = ArrayList(updated)
                    }
                }
            }
        } else {
            // CREATE NEW selection when count > 0 and no existing selections found
            if (num > 0) {
                ForcesLog.d("  Creating NEW selection (no existing selections)")

                val selectionEntry = option.selectionEntry
                if (selectionEntry == null) {
                    ForcesLog.d("  ERROR: selectionEntry is null!")
                    return
                }
                ForcesLog.d("  Entry name: ${selectionEntry.name}, ID: ${selectionEntry.id}")

                val catalogue = resources.catalogue
                if (catalogue == null) {
                    ForcesLog.d("  ERROR: catalogue is null!")
                    return
                }
                ForcesLog.d("  Catalogue: ${catalogue.name}")

                val linkedCatalogues = resources.linked
                ForcesLog.d("  Has ${linkedCatalogues.size} linked catalogues")

                ForcesLog.d("  Calling SelectionConstructor.construct with ${if (option.entryLink != null) "entryLink" else "direct entry"}")
                val newSelection = if (option.entryLink != null) {
                    SelectionConstructor.construct(
                        link = option.entryLink,
                        resources = resources,
                        entry = selectionEntry,
                        primaryCatalogue = catalogue,
                        linkedCatalogues = linkedCatalogues
                    )
                } else {
                    SelectionConstructor.construct(
                        entry = selectionEntry,
                        resources = resources,
                        primaryCatalogue = catalogue,
                        linkedCatalogues = linkedCatalogues
                    )
                }
                ForcesLog.d("  Created selection: ${newSelection.name}, has ${newSelection.selections?.size ?: 0} children")

                // Apply lifted mandatory children
                LiftedMandatoryChildren.apply(
                    selection = newSelection,
                    baseModelEntry = selectionEntry,
                    resources = resources,
                    primaryCatalogue = catalogue,
                    force = findContainingForce(),
                    roster = roster
                )

                // Set after lifted children are applied, on the new top-level selection only.
                newSelection.entryGroupId = option.selectionEntryGroup?.id

                // If this is a model weapon option, multiply number by model count
                val modelNumber = searchContainer?.number?.toIntOrNull() ?: 1
                newSelection.number = (num * modelNumber).toString()
                // Costs are rescaled after the number is final, because they scale with it.
                rescaleCostsForNumber(newSelection)
                if (searchContainer != null) {
                    val updatedSearchSelections = searchContainer.selections?.toMutableList() ?: mutableListOf()
                    updatedSearchSelections.add(newSelection)
                    searchContainer.selections = ArrayList(updatedSearchSelections)

                    // Reassign the root list so the nested change is picked up
                    val updatedRootSelections = ArrayList(latestSelection.selections ?: arrayListOf())
                    // Reassigns the root list after adding into the nested container.
                    latestSelection.selections = updatedRootSelections

                    ForcesLog.d("  Added to model '${searchContainer.name}', total model selections now: ${searchContainer.selections?.size}")
                } else {
                    val updatedSelections = latestSelection.selections?.toMutableList() ?: mutableListOf()
                    updatedSelections.add(newSelection)
                    latestSelection.selections = ArrayList(updatedSelections)
                    ForcesLog.d("  Added to parent, total selections now: ${latestSelection.selections?.size}")
                }
            }
        }

        // 2a. Calculate the resulting count
        // We find how many 'models' or 'units' exist now
        val finalRawCount = searchContainer?.let {
             // Recounted after mutation by entryId suffix or selection id, not by matchesOption,
             // so it can include selections the edit above did not touch.
             it.selections?.filter { sel -> sel.entryId.endsWith(targetEntryIdFromPath) || sel.id == targetEntryIdFromPath }
                ?.sumOf { sel -> sel.number.toIntOrNull() ?: 1 } ?: 0
        } ?: latestSelection.selections?.filter { sel -> sel.entryId.endsWith(targetEntryIdFromPath) || sel.id == targetEntryIdFromPath }
            ?.sumOf { sel -> sel.number.toIntOrNull() ?: 1 } ?: 0

        val finalModelMult = searchContainer?.number?.toIntOrNull() ?: 1
        // Model weapons are stored as per-model count times model count, so the published count is
        // divided back. For example, 10 stored on a 5-model container reports 2. This is integer
        // division, and it is skipped when the container number is 1 or unparsable.
        val finalCount = if (searchContainer != null && finalModelMult > 1) {
            finalRawCount / finalModelMult
        } else {
            finalRawCount
        }

        // 3. Apply Dynamic Name Modifiers
        // Check if this is a parent selection (profile) of a weapon/other upgrade
        val isProfile = option.type == SelectionOptionType.WEAPON_GROUP || 
                        option.selectionEntryGroup?.name?.startsWith("Profile", ignoreCase = true) == true
        
        // Names are only recomputed when editing a known entry through a weapon group or a
        // "Profile..." group.
        if (currentEntry != null && isProfile) {
            val origName = baseModelName 
            val modifiedName = com.selvivia.forcescore.utils.ModifierEvaluator.evaluateNameModifiersForChild(
                baseName = origName,
                root = latestSelection, // Scan the whole tree
                option = currentEntry,
                optionId = if (num > 0) id else null // Clear override if count is 0
            )
            if (modifiedName != latestSelection.name) {
                // A renamed copy replaces the working selection before it is committed below.
                latestSelection = latestSelection.copy(name = modifiedName)
            }
        }

        // 4. Update unified state
        val currentUnified = _unifiedState.value
        // Counts are keyed by the full option id, including any "::" path. lastUpdated is epoch
        // milliseconds.
        val updatedUnified = currentUnified.copy(
            selectionCounts = currentUnified.selectionCounts + (id to finalCount),
            lastUpdated = kotlin.time.Clock.System.now().toEpochMilliseconds()
        )
        publishUnifiedState(updatedUnified)

        // 5. Commit to main StateFlow and local reference
        _state.value = _state.value.copy(selection = latestSelection)
        // Keeps the field and the StateFlow pointing at the same selection.
        this.selection = latestSelection

        // Re-evaluate unit cost modifiers for ANY change to selection count
        reEvaluateUnitCostModifiers()

        // Refresh details map and state
        loadSelectionDetails()
        // These run only after the new selection has been committed.
        analyzeAndInitializeState()
    }

}
