package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.CategoryVO
import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.modifiers.CostFieldTotals
import com.selvivia.forcescore.modifiers.ProfileRehydrator
import com.selvivia.forcescore.reporting.DataIssueContextFactory
import com.selvivia.forcescore.reporting.DataIssueLaunch
import com.selvivia.forcescore.validation.ForceValidator
import com.selvivia.forcescore.validation.ValidationResult
import com.selvivia.forcescore.validation.ValidationScope
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.cost.CostDisplay
import com.selvivia.forcesmodels.repository.Repository
import com.rickclephas.kmp.observableviewmodel.ViewModel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow

open class ComposeRosterEditViewModel: ViewModel() {
    private lateinit var _state: MutableStateFlow<ComposeRosterEditState>
    private lateinit var gameSystemName: String

    private var roster: RosterVO? = null
    private lateinit var selections: MutableMap<String, List<SelectionVO>>

    private var gameSystem: Any? = null

    fun dataIssueLaunchForSelection(forceId: String, selectionId: String,
                                    repository: Repository?,
                                    validationMessage: String? = null
    ): DataIssueLaunch? {
        // _state and gameSystemName must be initialised before this is called, or an
        // UninitializedPropertyAccessException is thrown.
        val state = _state.value
        return DataIssueContextFactory.forSelection(
            state.forces,
            state.selectionsPerForce,
            forceId,
            selectionId,
            dataIssueGameSystemId(),
            gameSystemName,
            repository,
            validationMessage,
        )
    }

    fun dataIssueLaunchForForce(forceId: String,
                                repository: Repository?,
                                validationMessage: String? = null,
                                searchTerm: String? = null
    ): DataIssueLaunch? {
        val state = _state.value
        return DataIssueContextFactory.forForce(
            state.forces,
            forceId,
            dataIssueGameSystemId(),
            gameSystemName,
            repository,
            validationMessage,
            searchTerm,
        )
    }

    /**
     * The loaded game system's id is preferred, then the roster's; this is null when neither is
     * available.
     */
    private fun dataIssueGameSystemId(): String? =
        (gameSystem as? GameSystemVO)?.id ?: roster?.gameSystemId

    /**
     * Removes the force with [forceId] from its parent's child list and returns the parent paired
     * with the removed force, or null if [forceId] isn't found under [forces].
     */
    private fun detachChildForce(forceId: String, forces: List<ForceVO>?): Pair<ForceVO, ForceVO>? {
        forces.orEmpty().forEach { force ->
            val children = force.forces
            val childIndex = children?.indexOfFirst { it.id == forceId } ?: -1
            // The parent's own child list is searched before going deeper, and the first match is
            // removed from it, which changes that force in place.
            if (children != null && childIndex >= 0) {
                return force to children.removeAt(childIndex)
            }
            detachChildForce(forceId, force.forces)?.let { return it }
        }
        return null
    }

    /** `force`'s own id plus every nested child force id, depth-first. */
    private fun childForceIds(force: ForceVO): List<String> =
        listOf(force.id) + (force.forces.orEmpty()).flatMap(::childForceIds)

    private fun findForceEntry(force: ForceVO, candidates: Iterable<*>?): ForceEntryVO? {
        candidates?.forEach { candidate ->
            val fe = candidate as? ForceEntryVO ?: return@forEach
            // Forces are matched on entryId, searching nested force entries depth-first.
            // Candidates that are not ForceEntryVO are skipped.
            if (fe.id == force.entryId) return fe
            findForceEntry(force, fe.forceEntries?.asIterable())?.let { return it }
        }
        return null
    }

    /** Loads the editing resources for [force] and every nested child force. */
    private fun rehydrateRecursively(force: ForceVO) {
        getOrLoadResourcesForForce(force)
        force.forces?.forEach { rehydrateRecursively(it) }
    }

    /**
     * Recursively adds [force]'s own primary cost plus every nested child force's to [totalCost].
     */
    private fun addForceLevelCosts(totalCost: Ref.IntRef, costGameSystem: GameSystem, force: ForceVO) {
        // The IntRef carries the running total through the recursion.
        totalCost.element += CostDisplay.sumCostValue(
            force.costs, costGameSystem, CostDisplay.Kind.Primary,
        )
        force.forces?.forEach { addForceLevelCosts(totalCost, costGameSystem, it) }
    }

    private fun validateForceRecursively(currentRoster: RosterVO?, forceValidationResults: MutableMap<String, ValidationResult>, force: ForceVO) {
        // The working selections replace the force's own list, as a copy, before rehydration and
        // validation. A force with no entry in the map keeps the selections it already had.
        selections[force.id]?.let {
            force.selections = ArrayList(it)
        }

        val resources = getOrLoadResourcesForForce(force)
        // With no resources or no roster this force is not validated, but its child forces are
        // still visited below.
        if (resources != null && currentRoster != null) {
            ProfileRehydrator.rehydrateForce(force, resources, currentRoster)
            val forceEntry = getForceEntryForForce(force, resources)
            val forceValidator = ForceValidator(resources)
            val forceResult = forceValidator.validate(force, forceEntry, currentRoster)
            // Only failing results are recorded, so a missing key means the force passed or was
            // skipped.
            if (!forceResult.isValid) forceValidationResults[force.id] = forceResult
        }

        force.forces?.forEach { childForce ->
            validateForceRecursively(currentRoster, forceValidationResults, childForce)
        }
    }

    private fun findSelection(scope: ValidationScope, selections: List<SelectionVO>?): SelectionVO? {
        selections?.forEach { sel ->
            if (sel.id == (scope as ValidationScope.Selection).selectionId) return sel
            findSelection(scope, sel.selections)?.let { return it }
        }
        return null
    }

    private fun selectionEntryFor(resources: RosterEditingResources, selection: SelectionVO): SelectionEntryVO? {
        // Look up by the last "::"-separated segment of the entry id.
        val leafEntryId = selection.entryId.split("::").lastOrNull() ?: selection.entryId
        return resources.sharedSelectionEntries[leafEntryId] ?: resources.rootSelectionEntries[leafEntryId]
    }

    private fun inForceSelectionsTotal(workingForces: List<ForceVO>, costTypeId: String): Double =
        workingForces.sumOf { CostFieldTotals.inForceSelections(it, costTypeId) }

    /**
     * Sums `costTypeId` over the selections whose primary category is [categoryId], in [force]
     * alone or in all [workingForces] when [includeChildForces] is set. Without
     * [includeChildSelections] the costs of each selection's child selections are left out.
     */
    private fun categorySelectionCost(workingForces: List<ForceVO>, force: ForceVO,
                                      categoryId: String, costTypeId: String,
                                      includeChildSelections: Boolean,
                                      includeChildForces: Boolean): Double {
        // With includeChildForces every working force is summed, not just the forces nested under
        // force.
        val scopeForces = if (includeChildForces) workingForces else listOf(force)
        return scopeForces.sumOf { scopeForce ->
            val primaryLinked = (scopeForce.selections.orEmpty()).filter { sel ->
                sel.categories?.any { it.entryId == categoryId && it.primary == "true" } == true
            }
            primaryLinked.sumOf { sel ->
                if (includeChildSelections) {
                    CostFieldTotals.inSelectionTree(sel, costTypeId)
                } else {
                    // The direct children's total is subtracted from the selection's own total, so
                    // if a selection totals 50 and its child selections total 20, it contributes
                    // 30.
                    CostFieldTotals.inSelections(listOf(sel), costTypeId) -
                        CostFieldTotals.inSelections(sel.selections, costTypeId)
                }
            }
        }
    }

    private fun categoryLabel(it: CategoryVO): CharSequence = "${it.name} (${it.entryId})"
}
