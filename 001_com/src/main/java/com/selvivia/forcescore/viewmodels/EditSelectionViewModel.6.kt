package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.utils.SelectionEntryClassifier
import com.rickclephas.kmp.observableviewmodel.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow

open class EditSelectionViewModel(
    private val resources: RosterEditingResources,
    private val classifier: SelectionEntryClassifier
) : ViewModel() {

    // Unified state
    private val _unifiedState = MutableStateFlow(UnifiedSelectionState())

    // Drops every child selection that belongs to any of the nested groups; an empty result
    // leaves the selection list null.
    private fun removeAllSelectionsFromNestedGroups(
        updatedSelection: SelectionVO,
        nestedGroups: List<SelectionEntryGroupVO>
    ) {
        val selectionsToKeep = updatedSelection.selections?.filter { sel ->
            !nestedGroups.any { ng -> classifier.selectionBelongsToGroup(sel, ng) }
        }
        // The kept children are copied into a new ArrayList. If there were no children to begin
        // with, the list stays null.
        updatedSelection.selections =
            if (selectionsToKeep?.isNotEmpty() == true) ArrayList(selectionsToKeep) else null
    }

    /**
     * Finds the group definition and its parent SelectionEntryVO for a given group ID.
     *
     * Searches the groups defined on this entry first, then inside those groups, then
     * the child entries and finally the entries reached through entry links.
     */
    private fun findGroupInEntryTree(
        rootEntry: SelectionEntryVO?,
        targetGroupId: String,
        depth: Int = 0,
        visited: MutableSet<String> = mutableSetOf()
    ): Pair<SelectionEntryVO, SelectionEntryGroupVO>? {
        // Safety: prevent infinite recursion from circular references,
        // including cycles through entry links.
        if (rootEntry == null || depth > 8) return null
        // The visited set is shared by the whole search, so an entry reached along two paths, or
        // through a cycle of links, is searched only once. With the depth cap, at most nine levels
        // (depth 0 to 8) are walked.
        if (!visited.add(rootEntry.id)) return null

        // Looks for the target group inside a group's nested groups and entries
        fun searchGroup(group: SelectionEntryGroupVO): Pair<SelectionEntryVO, SelectionEntryGroupVO>? {
            group.selectionEntryGroups?.forEach { nested ->
                if (nested.id == targetGroupId) {
                    // The pair's first element is always the entry being searched, not the
                    // enclosing group, even when the match sits several groups deep.
                    return Pair(rootEntry, nested)
                }
                searchGroup(nested)?.let { return it }
            }
            group.selectionEntries?.forEach { entry ->
                findGroupInEntryTree(entry, targetGroupId, depth + 1, visited)?.let { return it }
            }
            return null
        }

        // FIRST: Check the groups defined directly on this entry
        rootEntry.selectionEntryGroups?.forEach { group ->
            if (group.id == targetGroupId) {
                return Pair(rootEntry, group)
            }
        }

        // Search inside each of those groups
        rootEntry.selectionEntryGroups?.forEach { group ->
            searchGroup(group)?.let { return it }
        }

        // SECOND: If not found here, traverse child entries
        rootEntry.selectionEntries?.forEach { childEntry ->
            findGroupInEntryTree(childEntry, targetGroupId, depth + 1, visited)?.let { return it }
        }

        // THIRD: Traverse entries reached via links, so groups defined on
        // a linked entry are discoverable.
        rootEntry.entryLinks?.forEach { link ->
            val linkedEntry = resources.sharedSelectionEntries[link.targetId] ?: return@forEach
            // Each link hop counts toward the depth cap. Links whose target is not among the
            // shared entries are skipped.
            findGroupInEntryTree(linkedEntry, targetGroupId, depth + 1, visited)?.let { return it }
        }

        return null
    }

    /**
     * Removes selections of [groupId] from every selection in the tree rooted at [root]
     * except [keep]. Matching is by [SelectionVO.entryGroupId] only, never entry ID.
     */
    private fun pruneStrayGroupMembers(root: SelectionVO, groupId: String, keep: SelectionVO) {
        if (root !== keep) {
            root.selections?.let { children ->
                val retained = children.filter { it.entryGroupId != groupId }
                // The list is replaced only when something was removed, so an untouched selection
                // keeps its original list object.
                if (retained.size != children.size) {
                    ForcesLog.d("  Pruned ${children.size - retained.size} stray selection(s) of group $groupId from '${root.name}'")
                    root.selections = ArrayList(retained)
                }
            }
        }
        // The recursion also descends into keep's children, so only keep's own direct list is
        // spared. Iterating over a copy keeps the walk independent of any reassignment made during
        // it.
        root.selections?.toList()?.forEach { pruneStrayGroupMembers(it, groupId, keep) }
    }

    /**
     * Finds a selection by entry ID.
     * The entryId in SelectionVO has a prefix like "catalogId::entryId", so we use endsWith.
     */
    private fun findSelectionByEntryId(selection: SelectionVO, entryId: String): SelectionVO? {
        // This is a depth-first search that may return the starting selection itself. The first
        // match in child order wins.
        if (selection.entryId.endsWith(entryId)) return selection
        
        selection.selections?.forEach { child ->
            findSelectionByEntryId(child, entryId)?.let { return it }
        }
        return null
    }

    /**
     * Finds a selection by its unique ID.
     */
    private fun findSelectionById(selection: SelectionVO, id: String): SelectionVO? {
        if (selection.id == id) return selection
        
        selection.selections?.forEach { child ->
            findSelectionById(child, id)?.let { return it }
        }
        return null
    }

    private fun findChildContainer(unit: SelectionVO, parentId: String): SelectionVO? {
        // First try by unique ID
        unit.selections?.firstOrNull { it.id == parentId }?.let { return it }
        // Fallback: try by entryId or its suffix
        return unit.selections?.firstOrNull {
            // Exact id matches win over entryId matches, because the id pass runs first across all
            // children.
            it.entryId == parentId ||
                    it.entryId.substringAfterLast("::") == parentId ||
                    it.entryId.endsWith("::$parentId")
        }
    }

    // Finds the child SelectionVO of the parent option that owns the group containing this option.
    // The group's parentOptionId is matched against the part of each child's entryId after the
    // last "::".
    private fun findParentOptionSelection(
        option: SelectionOption,
        updatedSelection: SelectionVO
    ): SelectionVO? {
        // Find the group that contains this option (top-level or nested)
        val ownerGroup = _unifiedState.value.detectedGroups.firstOrNull { group ->
            if (group.parentOptionId == null) {
                // A group without a parentOptionId is never treated as the owner, even if it
                // contains the option.
                return@firstOrNull false
            }
            if (group.options.any { it.id == option.id }) {
                return@firstOrNull true
            }
            group.nestedGroups.any { nested -> nested.options.any { it.id == option.id } }
        }

        // Null when no group with a parent option holds this option, for example a top-level
        // option.
        val parentOptionId = ownerGroup?.parentOptionId ?: return null

        // Match on the suffix after the last "::" of the entryId.
        val result = updatedSelection.selections?.firstOrNull { sel ->
            sel.entryId.split("::").last() == parentOptionId
        }
        ForcesLog.d("[findParentOptionSelection] parentOptionId=$parentOptionId → found=${result?.name}")
        return result
    }

    /**
     * Every toggle path runs inside reconciled, so state is reconciled once after the mutation,
     * whichever branch handles it.
     */
    fun toggleOption(option: SelectionOption) = reconciled { toggleOptionUnreconciled(option) }

    private fun toggleOptionUnreconciled(option: SelectionOption) {
        // Disabled options return before markDirty, so ignoring a tap never marks the roster
        // dirty.
        if (option.disabled) {
            ForcesLog.d("[toggleOption] ignoring disabled option '${option.name}' id=${option.id}")
            return
        }
        markDirty()
        ForcesLog.d("[toggleOption] option='${option.name}' id=${option.id} type=${option.type} parentId=${option.parentId} isSelected=${option.isSelected}")
        
        // The synthetic id prefixes are checked first, so those options are routed by id
        // regardless of their parentId or type.
        when {
            option.id.startsWith("__assoc_bearer_") -> {
                ForcesLog.d("[toggleOption] → toggleAssociationBearer")
                toggleAssociationBearer(option)
            }
            option.id.startsWith("__leader_") || option.id.startsWith("__support_") -> {
                ForcesLog.d("[toggleOption] → toggleAttachment")
                toggleAttachment(option)
            }
            // Group options that have a parentId skip this branch and still go through the group
            // handling below.
            option.parentId != null && option.type != SelectionOptionType.GROUP_OPTION -> {
                ForcesLog.d("[toggleOption] → toggleChildSelection (parentId=${option.parentId}, type=${option.type})")
                toggleChildSelection(option)
            }
            else -> {
                when (option.type) {
                    SelectionOptionType.GROUP_OPTION -> {
                        // Check maxSelections: if > 1, use the standard toggle
                        val maxSel = getMaxSelections(option)
                        
                        // Any limit of 1 or less, including 0, takes the single-choice path.
                        if (maxSel > 1) {
                            ForcesLog.d("[toggleOption] → handleStandardToggle (GROUP_OPTION, maxSelections=$maxSel)")
                            handleStandardToggle(option)
                        } else {
                            ForcesLog.d("[toggleOption] → toggleGroupOption (GROUP_OPTION, maxSelections=$maxSel)")
                            toggleGroupOption(option)
                        }
                    }
                    SelectionOptionType.CHILD_SELECTION -> if (option.isSelected) {
                        removeOption(option)
                    } else {
                        addOption(option)
                    }
                    else -> if (option.isSelected) {
                        removeOption(option)
                    } else {
                        addOption(option)
                    }
                }
            }
        }
    }

    private fun toggleChildSelection(option: SelectionOption) {
        if (option.isSelected) {
            removeChildOption(option)
        } else {
            addChildOption(option)
        }
    }

}
