package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.CostVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.modifiers.CostRehydrator
import com.selvivia.forcescore.utils.GameSystemUtils
import com.selvivia.forcescore.utils.UnitCostModifierEvaluator
import com.selvivia.forcesmodels.cost.CostDisplay
import com.rickclephas.kmp.observableviewmodel.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow

open class EditSelectionViewModel(
    private var selection: SelectionVO,
    private val resources: RosterEditingResources,
) : ViewModel() {

    private val _state = MutableStateFlow(
        EditSelectionState(
            selection = selection,
            revision = 0
        )
    )

    private val _unifiedState = MutableStateFlow(UnifiedSelectionState())

    // Modifier-priced costs win over the option's direct costs; the nested child cost is the last fallback.
    fun getOptionSecondaryCost(option: SelectionOption): Int =
        (resources.gameSystem?.name?.let { GameSystemUtils.gameSystemFromAssociatedRepo(it) })
            ?.let { gs ->
                val direct = CostDisplay.findCostValue(option.costs, gs, CostDisplay.Kind.Secondary)
                val live = modifierPricedCosts(option)?.let { CostDisplay.findCostValue(it, gs, CostDisplay.Kind.Secondary) }
                live ?: direct ?: nestedCostFallback(option, gs, CostDisplay.Kind.Secondary)
            } ?: 0

    fun calculateTotalCost(): Int = calculateSelectionCost(selection)

    private fun calculateSelectionCost(sel: SelectionVO): Int {
        var total = 0
        sel.costs?.forEach { cost ->
            val value = cost.value.toDoubleOrNull() ?: 0.0
            // Only point costs count: non-letters are stripped and case ignored, so "Pts.", "pts"
            // and "Points" all match. Each value is truncated on its own, so "12.7" adds 12, and
            // text that is not a number adds 0.
            when (cost.name.replace(Regex("[^A-Za-z]"), "").lowercase()) {
                "pts", "points" -> total += value.toInt()
            }
        }
        // Nested selections are summed recursively, so the total covers the whole subtree.
        sel.selections?.forEach { nestedSel ->
            total += calculateSelectionCost(nestedSel)
        }
        return total
    }

    fun toggleGroupExpansion(groupId: String) {
        val currentState = _unifiedState.value
        val newExpandedGroups = if (currentState.expandedGroups.contains(groupId)) {
            currentState.expandedGroups - groupId
        } else {
            currentState.expandedGroups + groupId
        }
        publishUnifiedState(currentState.copy(expandedGroups = newExpandedGroups))
    }

    fun setGroupEnabled(groupId: String, enabled: Boolean) = reconciled { setGroupEnabledUnreconciled(groupId, enabled) }

    private fun setGroupEnabledUnreconciled(groupId: String, enabled: Boolean) {
        // This runs before the lookup, so an unknown group id still marks the state dirty but
        // publishes nothing.
        markDirty()
        val currentState = _unifiedState.value
        val group = currentState.detectedGroups.find { it.id == groupId } ?: return

        // Handle toggle groups by adding/removing the container option
        if (group.isToggleGroup) {
            // Find the container option in the group's options (has ID with "__container_metadata_" prefix)
            val containerOption = group.options.firstOrNull { it.id.startsWith("__container_metadata_") }
            if (containerOption != null) {
                // Restore original ID and add/remove as regular option
                val originalId = containerOption.id.removePrefix("__container_metadata_")
                val restoredOption = containerOption.copy(id = originalId)

                if (enabled) {
                    // Add container to selection if not already selected
                    if (!restoredOption.isSelected) {
                        addOption(restoredOption)
                    }
                } else {
                    // Remove container from selection and deselect all descendants
                    if (restoredOption.isSelected) {
                        removeOption(restoredOption)
                    }
                    // Remove all selected child options that are within this toggle group's namespace
                    val childrenOptions = group.options.filter {
                        // Only selected options whose id contains "::" are treated as children of
                        // the toggle group.
                        it.id.contains("::") && it.isSelected
                    }
                    childrenOptions.forEach { child ->
                        if (child.type == SelectionOptionType.CHILD_SELECTION) {
                            removeChildOption(child)
                        } else {
                            removeOption(child)
                        }
                    }
                }
            }
        }

        // Update enabled state for all groups including toggle groups
        val newState = _unifiedState.value
        // Enabling also expands the group; disabling leaves its expansion as it was.
        val newExpandedGroups = if (enabled) {
            newState.expandedGroups + groupId
        } else {
            newState.expandedGroups
        }
        publishUnifiedState(
            newState.copy(
                expandedGroups = newExpandedGroups,
                enabledGroups = newState.enabledGroups + (groupId to enabled)
            )
        )
        // Republish the selection so observers see what the add and remove calls changed.
        _state.value = _state.value.copy(selection = selection)
    }

    fun updateNotes(notes: String?) {
        this@EditSelectionViewModel.selection.customNotes = notes
        // The revision bump makes the new state unequal to the old one, so the flow emits even
        // though the selection object is the same.
        _state.value = _state.value.copy(
            selection = this@EditSelectionViewModel.selection,
            revision = _state.value.revision + 1
        )
    }

    private fun rescaleCostsForNumber(selection: SelectionVO, isRoot: Boolean = false) = CostRehydrator.rescaleToNumber(selection, resources, isRoot)

    // Scale a newly picked weapon to the model count of its card.
    private fun scaleFreshWeaponToCard(weapon: SelectionVO, card: SelectionVO) {
        // A missing, non-numeric, zero or negative count is treated as one model, which leaves
        // costs unchanged.
        val models = card.number.toIntOrNull()?.takeIf { it > 0 } ?: 1
        if (models == 1) return

        fun scale(line: SelectionVO) {
            line.costs = scaledCosts(line.costs, models.toDouble())
        }

        scale(weapon)
    }

    private fun scaledCosts(costs: List<CostVO>?, factor: Double): ArrayList<CostVO>? = costs?.map { cv ->
        val v = cv.value.trim().toDoubleOrNull()
        CostVO().apply {
            name = cv.name
            typeId = cv.typeId
            // Zero and non-numeric values keep their original text. For example, "5" on a card of
            // 3 models becomes the formatted value of 15.0.
            value = if (v != null && v != 0.0) UnitCostModifierEvaluator.formatCostValue(v * factor) else cv.value
        }
    }?.let { ArrayList(it) }

    fun updateSelectionCount(optionId: String, count: Int) = reconciled { updateSelectionCountUnreconciled(optionId, count) }

}
