package com.selvivia.forcescore.viewmodels

import androidx.compose.runtime.internal.StabilityInferred
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.utils.RosterEditingResourcesInterface
import com.selvivia.forcescore.utils.SelectionConstructor
import com.rickclephas.kmp.observableviewmodel.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow

@StabilityInferred(parameters = 0)
open class EditSelectionViewModel : ViewModel() {

    private lateinit var selection: SelectionVO
    private val _state: MutableStateFlow<EditSelectionState>
    private val resources: RosterEditingResources

    private fun addChildOption(option: SelectionOption) {
        val childEntry = option.selectionEntry ?: return
        val parentSelectionId = option.parentId ?: return
        // The id is read as "prefix::entry", so "p1::e7" gives "e7"; an id with no "::" is used
        // whole.
        val childEntryId = option.id.substringAfter("::")
        // copy() is shallow, so nested selections in nextState are the same objects the current
        // state holds.
        var nextState = _state.value.selection.copy()
        val parentSelectionObj = findChildContainer(nextState, parentSelectionId)
        val catalogue = resources.catalogue
        // The constructor path needs both a catalogue and an entry link; otherwise a bare
        // selection is built with number "1" and entryId "parent::child".
        val subSelection = if (catalogue != null && option.entryLink != null) {
            SelectionConstructor.construct(
                option.entryLink,
                resources as RosterEditingResourcesInterface,
                childEntry,
                catalogue,
                resources.linked,
            ).apply {
                entryGroupId = option.selectionEntryGroup?.id
            }
        } else {
            SelectionVO(
                id = generateId(),
                entryId = "$parentSelectionId::$childEntryId",
                name = childEntry.name,
                number = "1",
                type = childEntry.type,
                costs = childEntry.costs?.let { ArrayList(it) },
                entryGroupId = option.selectionEntryGroup?.id,
                profiles = childEntry.profiles,
                rules = childEntry.rules,
            )
        }
        // Scaling happens before the child is attached, and only when a parent container was
        // found.
        if (parentSelectionObj != null) {
            scaleFreshWeaponToCard(subSelection, parentSelectionObj)
        }
        if (parentSelectionObj != null) {
            val currentChildren = parentSelectionObj.selections ?: ArrayList()
            parentSelectionObj.selections = ArrayList(currentChildren + subSelection)

            // Gives the top level a new list instance even though only a nested list changed.
            nextState.selections = ArrayList(nextState.selections ?: ArrayList())
        } else {
            // With no matching container, the child goes into the top-level selections instead.
            val currentSelections = nextState.selections ?: ArrayList()
            nextState = nextState.copy(selections = ArrayList(currentSelections + subSelection))
        }

        _state.value = _state.value.copy(
            selection = nextState,
            availableOptions = _state.value.availableOptions.map { opt ->
                if (opt.id == option.id) opt.copy(isSelectedByParent = true) else opt
            },
        )
        // The field is kept equal to the state before the three recomputations run, in this order.
        selection = nextState

        reEvaluateUnitCostModifiers()
        loadSelectionDetails()
        analyzeAndInitializeState()
    }

    private fun removeChildOption(option: SelectionOption) {
        val parentSelectionId = option.parentId ?: return
        val targetEntryId = option.selectionEntry?.id ?: option.entryLink?.targetId ?: return

        var nextState = _state.value.selection.copy()

        val parentSelectionObj = findChildContainer(nextState, parentSelectionId)
        if (parentSelectionObj != null) {
            val currentChildren = parentSelectionObj.selections ?: ArrayList()
            parentSelectionObj.selections = ArrayList(currentChildren.filterNot {
                // Removes every child whose entryId ends with the target id, including the
                // "parent::target" form.
                it.entryId.endsWith(targetEntryId) || it.entryId.endsWith("::$targetEntryId")
            })

            nextState.selections = ArrayList(nextState.selections ?: ArrayList())
        } else {
            // Rebuilds the "parent::child" entryId used by the fallback in addChildOption.
            val entryIdToFind = "$parentSelectionId::${option.id.substringAfter("::")}"
            val selectionsToKeep = nextState.selections?.filterNot {
                it.entryId == entryIdToFind ||
                        it.entryId.endsWith("::${option.id.substringAfter("::")}")
            }
            // An empty remainder is stored as null
            nextState = nextState.copy(
                selections = if (selectionsToKeep != null && selectionsToKeep.isNotEmpty()) {
                    ArrayList(selectionsToKeep)
                } else {
                    null
                }
            )
        }

        _state.value = _state.value.copy(
            selection = nextState,
            availableOptions = _state.value.availableOptions.map { opt ->
                if (opt.id == option.id) opt.copy(isSelectedByParent = false) else opt
            },
        )
        selection = nextState

        reEvaluateUnitCostModifiers()
        loadSelectionDetails()
        analyzeAndInitializeState()
    }

    private fun handleStandardToggle(option: SelectionOption) {
        var nextState = _state.value.selection.copy()

        // Counts as selected if any entryId ends with the option id; only the first such match is
        // removed.
        val isCurrentlySelected = nextState.selections?.any { it.entryId.endsWith(option.id) } ?: false

        if (isCurrentlySelected) {
            val selectionToRemove = nextState.selections?.firstOrNull {
                it.entryId.endsWith(option.id)
            }
            if (selectionToRemove != null) {
                nextState = nextState.copy(
                    selections = ArrayList(
                        (nextState.selections ?: ArrayList())
                            .filter { it.id != selectionToRemove.id }
                    )
                )
            }
            _state.value = _state.value.copy(selection = nextState)

        } else {
            // Without a selection entry nothing is added, but the state is still reassigned and
            // recomputed.
            if (option.selectionEntry != null) {
                val newSelection = createSelectionFromOption(option)

                nextState = nextState.copy(
                    selections = ArrayList((nextState.selections ?: ArrayList()) + newSelection)
                )
            }
            _state.value = _state.value.copy(selection = nextState)
        }

        selection = nextState

        reEvaluateUnitCostModifiers()
        loadSelectionDetails()
        analyzeAndInitializeState()
    }
}
