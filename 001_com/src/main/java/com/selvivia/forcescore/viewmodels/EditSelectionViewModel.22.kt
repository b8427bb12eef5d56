package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.rickclephas.kmp.observableviewmodel.ViewModel

open class EditSelectionViewModel(
    private val resources: RosterEditingResources,
) : ViewModel() {

    companion object {
        /**
         * True when the container's id or any sub-group id is a segment of the selection's
         * "::"-separated group path. With a null or empty path, the last "::" segment of entryId
         * must instead be one of the container's own entries. For example, "a::b" splits to ["a",
         * "b"].
         */
        private fun displaceOverflowingContainerSiblingsBelongsToContainer(
            containerGroup: SelectionEntryGroupVO,
            ownEntryIds: Set<String>,
            subGroupIds: Set<String>,
            sel: SelectionVO,
        ): Boolean = sel.entryGroupId?.split("::").orEmpty().let { path ->
            containerGroup.id in path ||
                path.any { it in subGroupIds } ||
                (path.isEmpty() && sel.entryId.substringAfterLast("::") in ownEntryIds)
        }

        /**
         * Requires the entry to be the container's own and excludes anything whose path passes
         * through a sub-group, so sub-group picks are never counted twice.
         */
        private fun displaceOverflowingContainerSiblingsIsOwnOption(
            ownEntryIds: Set<String>,
            subGroupIds: Set<String>,
            sel: SelectionVO,
        ): Boolean =
            sel.entryId.substringAfterLast("::") in ownEntryIds &&
                sel.entryGroupId?.split("::").orEmpty().none { it in subGroupIds }

        // Returns the group that directly contains the sub-group; recursion stops past depth 8.
        private fun findContainerGroupOfSearch(
            subGroupId: String,
            group: SelectionEntryGroupVO,
            depth: Int,
        ): SelectionEntryGroupVO? {
            if (depth > 8) return null
            // Direct children are checked before descending, so a match at this level wins over
            // deeper ones.
            if (group.selectionEntryGroups?.any { it.id == subGroupId } == true) return group
            group.selectionEntryGroups.orEmpty().forEach { nested ->
                findContainerGroupOfSearch(subGroupId, nested, depth + 1)?.let { return it }
            }
            group.selectionEntries.orEmpty().forEach { entry ->
                entry.selectionEntryGroups.orEmpty().forEach { nested ->
                    findContainerGroupOfSearch(subGroupId, nested, depth + 1)?.let { return it }
                }
            }
            return null
        }

        // Walks an entry, its child entries and linked shared entries; visited guards against cycles.
        private fun findContainerGroupOfSearchEntry(
            subGroupId: String,
            viewModel: EditSelectionViewModel,
            entry: SelectionEntryVO?,
            depth: Int,
            visited: MutableSet<String>,
        ): SelectionEntryGroupVO? {
            // visited.add returns false for an id already walked, so a shared entry is entered
            // only once. A null target, such as a link id missing from sharedSelectionEntries,
            // ends the branch here.
            if (entry == null || depth > 8 || !visited.add(entry.id)) return null
            // Groups hanging off the entry keep the same depth; only child entries and links add
            // one.
            entry.selectionEntryGroups.orEmpty().forEach { nested ->
                findContainerGroupOfSearch(subGroupId, nested, depth)?.let { return it }
            }
            entry.selectionEntries.orEmpty().forEach { child ->
                findContainerGroupOfSearchEntry(subGroupId, viewModel, child, depth + 1, visited)
                    ?.let { return it }
            }
            entry.entryLinks.orEmpty().forEach { link ->
                val target = viewModel.resources.sharedSelectionEntries[link.targetId]
                findContainerGroupOfSearchEntry(subGroupId, viewModel, target, depth + 1, visited)
                    ?.let { return it }
            }
            return null
        }

        private fun findOptionByIdSearchGroups(optionId: String, groups: List<SelectionGroup>): SelectionOption? {
            // The first match wins, searched in order: options, nested groups, then each model's
            // mandatory, selectable and chosen weapons. Duplicate ids resolve by this order.
            for (group in groups) {
                group.options.find { it.id == optionId }?.let { return it }
                findOptionByIdSearchGroups(optionId, group.nestedGroups)?.let { return it }
                for (model in group.modelGroupSelections) {
                    model.mandatoryWeapons.find { it.id == optionId }?.let { return it }
                    for (weapon in model.selectableWeapons) {
                        weapon.options.find { it.id == optionId }?.let { return it }
                    }
                    model.weaponSelections.find { it.id == optionId }?.let { return it }
                }
            }
            return null
        }

        private fun addModelGroupUnreconciledEntryMatch(
            entryId: String,
        ): (SelectionGroup) -> Boolean = { it.modelGroupEntryId == entryId }

        private fun removeModelGroupUnreconciledSelectionMatch(
            selectionId: String,
        ): (SelectionGroup) -> Boolean = { group ->
            group.modelGroupSelections.any { it.selectionId == selectionId }
        }
    }
}
