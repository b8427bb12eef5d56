package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.CostVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.modifiers.CostRehydrator
import com.selvivia.forcescore.utils.SelectionConstructor
import com.selvivia.forcescore.utils.UnitCostModifierEvaluator
import com.rickclephas.kmp.observableviewmodel.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow

open class EditSelectionViewModel : ViewModel() {

    private var selection: SelectionVO
    private val resources: RosterEditingResources

    private val _state: MutableStateFlow<EditSelectionState>
    /**
     * Applies a new model count. A non-empty ID updates that selection in place, and an empty or
     * placeholder ID adds a new child under the group's parent. Paths that reach the end
     * re-evaluate cost modifiers, publish a new state and re-analyze. Every early return skips all
     * three, leaving the published state unchanged.
     */
    private fun updateModelGroupCount(
        selectionId: String,
        count: Int,
        groupInfo: ModelGroupInfo?
    ) {
        // Treat pool-placeholder IDs as empty: the "optional model" path, which creates a new
        // instance via SelectionConstructor.
        val effectiveId = if (selectionId.startsWith("__pool_placeholder_")) "" else selectionId
        if (effectiveId.isNotEmpty()) {
            // Existing modifiable selection - update its count (in-place on the shared VO)
            val targetSelection = findSelectionRecursively(selection, effectiveId)
            
            if (targetSelection == null) {
                ForcesLog.d("  ERROR: Selection not found for ID: $effectiveId")
                return
            }
            
            ForcesLog.d("  Updating '${targetSelection.name}' count from ${targetSelection.number} to $count")
            
            // The count we're changing FROM - parse it to get current value
            val previousNumber = targetSelection.number.toIntOrNull()?.takeIf { it > 0 } ?: 1
            
            // Update the number field directly
            targetSelection.number = count.toString()
            
            // Rescale the selection's own costs to the new count. The per-model value comes from
            // the catalogue's base rate when available, else from the stored total divided by
            // the previous count.
            targetSelection.costs?.let { costs ->
                ForcesLog.d("    Rescaling costs: $costs (previousNumber=$previousNumber, newCount=$count)")
                // catalogueRates may be null or lack a type, so each cost falls back to stored
                // total / previousNumber. previousNumber is at least 1 because zero or unparseable
                // counts become 1, so the division never hits zero. Example: a stored 60 over 3
                // models with a new count of 5 gives 60 / 3 * 5 = 100.
                val catParts = CostRehydrator.catalogueRates(targetSelection, resources, false)
                val rescaled = ArrayList<CostVO>()
                costs.forEach { cost ->
                    // Per-model value: catalogue base rate when available and non-zero,
                    // else the stored-total / previousNumber fallback.
                    val basePerModel = catParts?.firstOrNull { it.typeId == cost.typeId }?.value
                        ?.trim()?.toDoubleOrNull()?.takeIf { it != 0.0 }
                        ?: ((cost.value?.toDoubleOrNull() ?: 0.0).div(previousNumber))
                    // Builds fresh CostVO objects so the old entries are not mutated. Only name,
                    // typeId and the rescaled value carry over.
                    rescaled.add(com.selvivia.bsparse.vo.CostVO().also {
                        it.name = cost.name
                        it.typeId = cost.typeId
                        it.value = UnitCostModifierEvaluator.formatCostValue(basePerModel * count)
                    })
                }
                targetSelection.costs = rescaled
                ForcesLog.d("    Rescaled costs -> $rescaled")
            }

            // Cascade to existing children (unit → model equipment)
            cascadeModelCount(targetSelection, previousNumber, count)
            
        } else {
            // No selection ID - need to create new model instance for optional models
            val parentSelectionId = groupInfo?.parentSelectionId
            val entryId = groupInfo?.entryId
            
            if (groupInfo == null) {
                ForcesLog.d("  ERROR: selectionId is empty and no groupInfo provided")
                return
            }
            
            if (parentSelectionId == null || entryId == null) {
                ForcesLog.d("  ERROR: Cannot create optional model — missing parentSelectionId or entryId")
                return
            }
            
            // Find the parent selection
            val parentSelection = findSelectionRecursively(selection, parentSelectionId)
            if (parentSelection == null) {
                ForcesLog.d("  ERROR: Parent selection not found for ID: $parentSelectionId")
                return
            }
            
            // A count of zero or less adds nothing here but still falls through to re-evaluation
            // and a new published state.
            if (count > 0) {
                val catalogue = resources.catalogue
                if (catalogue == null) {
                    ForcesLog.d("  ERROR: No catalogue available for construction")
                    return
                }
                
                // Find the entry among the shared selection entries first, then inside the
                // shared selection entry groups
                val targetEntry = (resources.sharedSelectionEntries[entryId]
                    ?: resources.sharedSelectionEntryGroups.values
                        .flatMap { it.selectionEntries ?: emptyList() }
                        .find { it.id == entryId })

                // An ID in sharedSelectionEntries takes precedence. Otherwise the first match
                // across all group entries is used.
                if (targetEntry == null) {
                    ForcesLog.d("  ERROR: Entry not found for ID: $entryId")
                    return
                }

                // Use SelectionConstructor.construct to build full skeleton from Shared Resources
                val newSel = SelectionConstructor.construct(
                    targetEntry,
                    resources,
                    catalogue,
                    resources.linked
                )
                
                // Set the count
                newSel.number = count.toString()
                
                // Populate entryGroupId with poolGroupId for singular optional models,
                // just like pooled models
                val poolGroupId = groupInfo.poolGroupId
                // poolGroupId may be null, in which case entryGroupId is left null.
                newSel.entryGroupId = poolGroupId
                
                // Seed costs from groupInfo if available
                groupInfo.costs?.let { seededCosts ->
                    newSel.costs = ArrayList(seededCosts.map { cost ->
                        // Calculate total cost based on count
                        val unitCost = cost.value?.toDoubleOrNull() ?: 0.0
                        // toInt() truncates toward zero. Example: a unit cost of 12.5 with a count
                        // of 3 gives 37.5, which is stored as "37".
                        val totalCost = (unitCost * count).toInt()
                        
                        com.selvivia.bsparse.vo.CostVO().apply {
                            name = cost.name
                            typeId = cost.typeId
                            value = totalCost.toString()
                        }
                    })
                    ForcesLog.d("  Seeded costs from groupInfo: ${newSel.costs}")
                }
                
                // Add to parent
                if (parentSelection.selections == null) {
                    // Creates the child list on first use so the new model can be appended after
                    // any existing children.
                    parentSelection.selections = ArrayList()
                }
                parentSelection.selections?.add(newSel)
                
                ForcesLog.d("  Created new selection '${newSel.name}' (count=$count, entryGroupId=${newSel.entryGroupId}) under parent '${parentSelection.name}'")
            }
        }
        
        // Re-evaluate unit cost modifiers now that the tree changed.
        reEvaluateUnitCostModifiers()

        // Publish a new state with a copied selection and a bumped revision
        _state.value = _state.value.copy(
            selection = selection.copy(),
            revision = _state.value.revision + 1
        )
        
        // Re-analyze state
        analyzeAndInitializeState()
    }
    
    /**
     * Re-evaluates the catalogue cost modifiers on [selection] after its tree changed.
     *
     * First the selection's own costs are recomputed with [UnitCostModifierEvaluator.evaluateCosts],
     * using the containing force's child selections as siblings. Then the nested selections are
     * repriced in one pass with [UnitCostModifierEvaluator.repriceNested], using the siblings with
     * the current selection substituted in (or just the selection when there is no force).
     */
    private fun reEvaluateUnitCostModifiers() {
        // Without a selectionEntry on the current state, no cost modifiers are re-evaluated at
        // all.
        val unitEntry = _state.value.selectionEntry ?: return
        val force = findContainingForce()
        // Null when no containing force is found. evaluateCosts then gets null siblings, and
        // nesting uses only the selection itself.
        val siblings = force?.selections

        ForcesLog.d("[CostEval] reEvaluateUnitCostModifiers fired for '${selection.name}': " +
                "force=${force?.name ?: "NULL"} siblings=${siblings?.size ?: "null"} " +
                "catalogue=${resources.catalogue?.id ?: "null"}")

        // (1) Re-evaluate the selection's own catalogue cost modifiers.
        UnitCostModifierEvaluator.evaluateCosts(
            selection,
            unitEntry,
            resources.rootSelectionEntryLinks,
            siblings,
            resources.catalogue?.id,
            force?.entryId,
            resources
        )?.let { selection.costs = it }

        // (2) Reprice the nested selections against the live sibling list.
        val nestedSiblings = siblings?.map { if (it.id == selection.id) selection else it }
            ?: listOf(selection)
        // Runs after the own-cost step, so nested repricing sees the selection's updated costs.
        // Siblings are matched by id, so the edited instance is evaluated even if the force list
        // holds a different object with that id.
        UnitCostModifierEvaluator.repriceNested(
            selection,
            nestedSiblings,
            resources.rootSelectionEntryLinks,
            resources.catalogue?.id,
            force?.entryId,
            resources
        )

    }

    fun changeModelGroupWeapon(
        selectionId: String,
        weaponGroupId: String,
        newWeaponEntryId: String
    ) = reconciled { changeModelGroupWeaponUnreconciled(selectionId, weaponGroupId, newWeaponEntryId) }

}
