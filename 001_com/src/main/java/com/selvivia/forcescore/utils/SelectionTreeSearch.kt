package com.selvivia.forcescore.utils

import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO

/** Functions for searching the selection tree by ID on the Selection, SelectionEntry and EntryLink.
 */
object SelectionTreeSearch {

    /**
     * Finds the [ForceVO] in the [RosterVO] that owns the given [selectionId].
     */
    fun findContainingForce(roster: RosterVO?, selectionId: String): ForceVO? {
        // Forces are checked in list order and the first match wins. A null roster or a null
        // forces list gives null.
        roster?.forces?.forEach { force ->
            val found = findForceContainingSelection(force, selectionId)
            if (found != null) return found
        }
        return null
    }

    /**
     * Recursively searches a [ForceVO] and its subforces for one that contains
     * the given [selectionId] in its [ForceVO.selections] list.
     */
    fun findForceContainingSelection(force: ForceVO, selectionId: String): ForceVO? {
        // A force is checked before its subforces, so a parent listing the selection wins. Only
        // the direct selections list is checked, not nested selections.
        if (force.selections?.any { it.id == selectionId } == true) return force
        force.forces?.forEach { subForce ->
            val found = findForceContainingSelection(subForce, selectionId)
            if (found != null) return found
        }
        return null
    }

    /**
     * Builds a set of selected entry IDs by inspecting a [SelectionVO] and all
     * its (recursively) nested selections. Only the last `::`-separated part
     * of each entry ID is kept.
     */
    fun buildSelectedIds(selection: SelectionVO): Set<String> {
        val selectedIds = mutableSetOf<String>()
        fun collect(sel: SelectionVO) {
            val rawId = sel.entryId
            // split always yields at least one part, so "a::b::c" keeps "c" and an ID without "::"
            // is kept whole.
            val entryId = rawId.split("::").lastOrNull() ?: rawId
            selectedIds.add(entryId)
            sel.selections?.forEach { collect(it) }
        }
        // The root selection's own entryId is never added; only its descendants are.
        selection.selections?.forEach { collect(it) }
        return selectedIds
    }

    /**
     * Finds the [SelectionVO] in the tree whose [SelectionVO.entryGroupId]
     * ends with the given [groupId].
     */
    fun findSelectionByEntryGroupId(selection: SelectionVO, groupId: String): SelectionVO? {
        val allSelections = selection.selections
        return searchSelectionByEntryGroupId(groupId, allSelections)
    }

    private fun searchSelectionByEntryGroupId(groupId: String, list: List<SelectionVO>?): SelectionVO? {
        if (list == null) return null
        // A whole level is checked before descending, so a match in this list beats a nested match
        // under an earlier sibling. This is a suffix match, so "x::g" matches "g".
        val matching = list.firstOrNull { sel ->
            sel.entryGroupId?.endsWith(groupId) == true
        }
        if (matching != null) return matching
        list.forEach { sel ->
            val found = searchSelectionByEntryGroupId(groupId, sel.selections)
            if (found != null) return found
        }
        return null
    }


    /**
     * Walks the [SelectionEntryGroupVO] subtree and returns the first match for the
     * given [optionGroupId] as a triple of (container group, maxAllowed, allOptionGroups).
     */
    fun searchGroupHierarchyForIncludeChildSelections(
        searchGroup: SelectionEntryGroupVO,
        optionGroupId: String
    ): Triple<SelectionEntryGroupVO, Int, List<SelectionEntryGroupVO>>? {

        // Find a max constraint with includeChildSelections on this group,
        // and check whether this group contains the optionGroupId
        val maxConstraint = searchGroup.constraints?.firstOrNull {
            // This comparison ignores case, so "True" also counts.
            it.type == "max" && it.includeChildSelections.lowercase() == "true"
        }

        if (maxConstraint != null) {
            val nestedGroups = searchGroup.selectionEntryGroups ?: listOf()
            // Only immediate child groups are checked, so the option group must sit directly under
            // the constrained group.
            val isTargetOption = nestedGroups.any { it.id == optionGroupId }

            if (isTargetOption) {
                // The value is parsed as a double and truncated, so "2.0" and "2.7" both give 2.
                // An unparseable value gives Int.MAX_VALUE, meaning no limit.
                val maxAllowed = maxConstraint.value.toDoubleOrNull()?.toInt() ?: Int.MAX_VALUE
                return Triple(searchGroup, maxAllowed, nestedGroups)
            }
        }

        // Recurse into child groups
        searchGroup.selectionEntryGroups?.forEach { nestedGroup ->
            val result = searchGroupHierarchyForIncludeChildSelections(nestedGroup, optionGroupId)
            if (result != null) return result
        }

        return null
    }

    /** Searches the model entries of the [unitEntry]'s groups, then its own
     * model entries, for an EntryLink with the given ID.  Returns null if not found. */
    fun findEntryLinkOnModel(unitEntry: SelectionEntryVO, linkId: String): EntryLinkVO? {
        // Model entries inside groups are searched before the unit's own model entries, and the
        // first link found is returned.
        unitEntry.selectionEntryGroups?.forEach { group ->
            group.selectionEntries?.filter { it.type == "model" }?.forEach { entry ->
                entry.entryLinks?.find { it.id == linkId }?.let { return it }
            }
        }
        unitEntry.selectionEntries?.filter { it.type == "model" }?.forEach { entry ->
            entry.entryLinks?.find { it.id == linkId }?.let { return it }
        }
        return null
    }
}
