package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.CostLimitVO
import com.selvivia.bsparse.vo.CostVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.utils.GameSystemUtils
import com.selvivia.forcescore.utils.UUIDGenerator
import com.selvivia.forcescore.validation.CostValidator
import com.selvivia.forcescore.validation.RosterValidator
import com.selvivia.forcescore.validation.ValidationResult
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.cost.CostDisplay
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

open class ComposeRosterEditViewModel : ViewModel() {
    private val gameSystemName: String
    private val _state = MutableStateFlow(ComposeRosterEditState())
    var roster: RosterVO? = null

    /**
     * Key: forceId, Value: the force's selections
     */
    private val selections = mutableMapOf<String, MutableList<SelectionVO>>()
    private val costValidator = CostValidator()
    private var gameSystem: Any? = null
    open fun saveRoster(onComplete: (RosterVO?) -> Unit) {
        viewModelScope.coroutineScope.launch {
            // isSaving is raised before the try, so the catch branch is always able to lower it
            // again.
            _state.value = _state.value.copy(isSaving = true)

            // A missing roster and any exception from building the forces or cost end here.
            // onComplete then gets null instead of a roster.
            try {
                // Update roster with current forces and selections
                val roster = roster ?: throw IllegalStateException("No roster to save")

                // Apply changes to forces recursively (handles nested sub-forces)
                val updatedForces = _state.value.forces.map { force ->
                    updateForceSelectionsRecursively(force)
                }

                // Stamp each edited force with its catalogue revision
                stampCatalogueRevisions(updatedForces)

                // The roster's force list is replaced by a fresh copy of the updated forces, not
                // edited in place.
                roster.forces = ArrayList(updatedForces)

                // Update total cost. Stored under the first cost limit's name + type id,
                // else the game system's first cost type, else "pts"/"points".
                val totalCost = _state.value.totalCost
                // Fallback order: first cost limit, then the game system's first cost type, then
                // "pts"/"points". For example, with no cost limits and no GameSystemVO, a total of
                // 1500 is saved as name "pts", typeId "points", value "1500".
                val primaryCostType = roster.costLimits?.firstOrNull()?.let { limit ->
                    limit.name to limit.typeId
                } ?: (getGameSystem() as? GameSystemVO)?.costTypes?.firstOrNull()?.let { ct ->
                    ct.name to ct.id
                } ?: ("pts" to "points")
                val cost = CostVO().apply {
                    name = primaryCostType.first
                    typeId = primaryCostType.second
                    value = totalCost.toString()
                }
                // All previous roster costs are dropped. Only the single primary total is kept,
                // and the secondary total is not saved.
                roster.costs = arrayListOf(cost)

                // This schema version and namespace are written on every save, whatever the loaded
                // roster had.
                roster.battleScribeVersion = "2.03"
                roster.xmlns = "http://www.battlescribe.net/schema/rosterSchema"
                // If onComplete throws here, the catch block runs and calls onComplete a second
                // time, with null.
                onComplete(roster)

                // Only isSaving is reset on success. An error left over from an earlier failure
                // stays in state.
                _state.value = _state.value.copy(isSaving = false)
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    error = "Failed to save roster: ${e.message}",
                    isSaving = false
                )
                onComplete(null)
            }
        }
    }


    protected fun updateState() {

        _state.value.forces.forEach {
            rehydrateRecursively(this, it)
        }

        // Calculate costs and validate
        val totalCost: Ref.IntRef = Ref.IntRef()
        var unitCount: Int = 0
        val costGameSystem = GameSystemUtils.gameSystemFromAssociatedRepo(gameSystemName)

        // unitCount counts only top-level selections in each force, not nested ones.
        selections.forEach { (forceId, forceSelections) ->
            unitCount += forceSelections.size

            forceSelections.forEach { selection ->
                val selectionCost = calculateSelectionCost(selection, costGameSystem)
                totalCost.element += selectionCost
            }
        }
        // Add force-level costs
        roster?.forces?.forEach { force ->
            addForceLevelCosts(totalCost, costGameSystem, force)
        }

        // Calculate secondary totals
        var totalSecondaryCost = 0
        selections.forEach { (forceId, forceSelections) ->
            forceSelections.forEach { selection ->
                totalSecondaryCost += calculateSelectionSecondaryCost(
                    selection,
                    costGameSystem
                )
            }
        }

        // Get cost limits as a map of typeId to limit value
        val costLimitsByTypeId = roster?.costLimits?.filterIsInstance<CostLimitVO>()
            ?.associate { limit ->
                (limit.typeId to (limit.value.toIntOrNull() ?: -1))
            } ?: emptyMap()

        // Only the *primary* cost limit participates in the over-limit
        // comparison against totalCost (which is also primary). Matches
        // against the host system's primary cost display name.
        val costLimit = roster?.costLimits
            ?.filterIsInstance<CostLimitVO>()
            ?.firstOrNull { limit ->
                CostDisplay.matches(limit.name, costGameSystem, CostDisplay.Kind.Primary)
            }
            ?.value
            ?.toIntOrNull()
            ?.takeIf { it != -1 }

        // Only validate if we have a roster
        val validationResult = roster?.let { costValidator.validateRoster(it) }

        // Check if over cost limit
        val isOverCostLimit = costLimit != null && costLimit > 0 && totalCost.element > costLimit

        // Per-force validation results
        val forceValidationResults: MutableMap<String, ValidationResult> = mutableMapOf()
        _state.value.forces.forEach { force ->
            validateForceRecursively(this, roster, forceValidationResults, force)
        }

        // Roster-wide validation, using the top-level force's resources when available
        val rosterValidationResult: ValidationResult? = roster?.let { currentRoster ->
            val gs = gameSystem as? GameSystemVO
            // When gameSystem is not a GameSystemVO, rosterValidationResult stays null even if a
            // roster exists.
            gs?.let {
                val topLevelForce = currentRoster.forces?.firstOrNull()
                val topLevelResources = topLevelForce?.let { force -> getOrLoadResourcesForForce(force) }
                RosterValidator(it, topLevelResources).validate(currentRoster)
            }
        }

        // Update state
        val currentForces: List<ForceVO> = roster?.forces?.let { ArrayList(it) } ?: _state.value.forces

        // Forces come from a copy of the roster's forces when there is one. Otherwise the previous
        // state's forces are kept.
        _state.value = _state.value.copy(
            forces = currentForces,
            selectionsForForces = selections.mapValues { it.value.toList() },
            totalCost = totalCost.element,
            costLimit = costLimit,
            costLimitsByTypeId = costLimitsByTypeId,
            secondaryTotals = totalSecondaryCost,
            unitCount = unitCount,
            validationResult = validationResult,
            isOverCostLimit = isOverCostLimit,
            forceValidationResults = forceValidationResults,
            rosterValidationResult = rosterValidationResult,
        )
    }


    /**
     * Adds the primary cost of a selection and all of its nested selections. For example, a parent
     * at 10 with children at 5 and 3 gives 18.
     */
    private fun calculateSelectionCost(
        selection: SelectionVO,
        gameSystem: GameSystem
    ): Int {
        var cost = CostDisplay.sumCostValue(selection.costs, gameSystem, CostDisplay.Kind.Primary)
        selection.selections?.forEach { nestedSelection ->
            cost += calculateSelectionCost(nestedSelection, gameSystem)
        }
        return cost
    }

    /**
     * Sums the secondary cost of `selection` and its nested selections.
     */
    private fun calculateSelectionSecondaryCost(
        selection: SelectionVO,
        gameSystem: GameSystem
    ): Int {
        var cost = CostDisplay.sumCostValue(selection.costs, gameSystem, CostDisplay.Kind.Secondary)
        selection.selections?.forEach { nestedSelection ->
            cost += calculateSelectionSecondaryCost(nestedSelection, gameSystem)
        }
        return cost
    }

    /**
     * Open, so subclasses can supply their own ids.
     */
    open fun generateId(): String = UUIDGenerator.generateId()

}
