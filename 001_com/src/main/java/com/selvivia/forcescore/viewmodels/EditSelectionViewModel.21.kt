package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.ModifierGroupVO
import com.selvivia.bsparse.vo.ModifierVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.rickclephas.kmp.observableviewmodel.ViewModel

open class EditSelectionViewModel(
    private var selection: SelectionVO,
    private val resources: RosterEditingResources,
) : ViewModel() {

    fun getGroupConstraints(group: SelectionGroup): GroupConstraintInfo {
        // Model groups carry their own aggregated counts and limits
        if ((group.id.startsWith("__model_") || group.showAggregatedCount) &&
            (group.minCount != null || group.maxCount != null)
        ) {
            val min = group.minCount ?: 0
            // A max of -1 maps to null, so no upper limit is checked.
            val max = group.maxCount?.takeIf { it != -1 }
            val current = group.currentCount ?: 0
            val violated = current < min || (max != null && current > max)
            ForcesLog.d(
                "  [getGroupConstraints] Model group '${group.name}' (id=${group.id}): current=$current, min=$min, max=$max, violated=$violated"
            )
            return GroupConstraintInfo(min, max, current, violated)
        }

        // Values are parsed as doubles then truncated, so "2.0" gives 2; a missing or unparsable
        // min becomes 0.
        val minConstraint = group.constraints?.firstOrNull { it.type == "min" }
            ?.value?.toDoubleOrNull()?.toInt() ?: 0
        // A max of -1 means unlimited
        val maxConstraint = group.constraints?.firstOrNull { it.type == "max" }
            ?.value?.toDoubleOrNull()?.toInt()?.takeIf { it != -1 }

        val currentCount = if (!group.hasNestedSelections && !group.isToggleGroup) {
            selection.selections?.sumOf { sel ->
                if (sel.entryGroupId?.endsWith(group.id) == true) sel.number.toIntOrNull() ?: 1 else 0
            } ?: 0
        } else {
            // Toggle and nested groups also match a selection whose last "::" segment ends one of
            // the group's option ids.
            selection.selections?.sumOf { sel ->
                val belongsToGroup = sel.entryGroupId?.endsWith(group.id) == true ||
                    (sel.entryId.contains("::") &&
                        group.options.any { opt -> opt.id.endsWith(sel.entryId.substringAfterLast("::")) })
                if (belongsToGroup) sel.number.toIntOrNull() ?: 1 else 0
            } ?: 0
        }

        val violated = currentCount < minConstraint ||
            (maxConstraint != null && currentCount > maxConstraint)
        // Only groups with an actual limit are logged.
        if (minConstraint > 0 || maxConstraint != null) {
            ForcesLog.d(
                "  [getGroupConstraints] Group '${group.name}' (id=${group.id}): current=$currentCount, min=$minConstraint, max=$maxConstraint, violated=$violated"
            )
        }
        return GroupConstraintInfo(minConstraint, maxConstraint, currentCount, violated)
    }

    private fun searchGroup(
        groupId: String,
        root: SelectionEntryVO,
        depth: Int,
        visited: MutableSet<String>,
        group: SelectionEntryGroupVO,
    ): Pair<SelectionEntryVO, SelectionEntryGroupVO>? {
        group.selectionEntryGroups?.forEach { nested ->
            if (nested.id == groupId) return root to nested
            // Nested groups stay at the same depth; only entries and entry links step the depth,
            // and the root entry is returned unchanged.
            searchGroup(groupId, root, depth, visited, nested)?.let { return it }
        }
        group.selectionEntries?.forEach { child ->
            findGroupInEntryTree(child, groupId, depth + 1, visited)?.let { return it }
        }
        group.entryLinks?.forEach { link ->
            resources.sharedSelectionEntries[link.targetId]?.let { target ->
                findGroupInEntryTree(target, groupId, depth + 1, visited)?.let { return it }
            }
        }
        return null
    }

    private fun findSelfSelection(entryId: String, sel: SelectionVO): SelectionVO? {
        sel.selections?.forEach { child ->
            if (child.entryIdSegments().lastOrNull() == entryId) return child
            findSelfSelection(entryId, child)?.let { return it }
        }
        return null
    }

    // True when any modifier, directly or inside a modifier group, targets one of the cost types
    private fun isPriced(
        costTypes: Set<String>,
        modifiers: List<ModifierVO>?,
        groups: List<ModifierGroupVO>?,
    ): Boolean {
        return (modifiers ?: emptyList()).any { costTypes.contains(it.field) } ||
            (groups ?: emptyList()).any { g ->
                (g.modifiers ?: emptyList()).any { costTypes.contains(it.field) }
            }
    }

    private fun scaleLine(models: Int, line: SelectionVO) {
        // A count that is unparsable, zero or negative counts as one per model, e.g. "2" with 5
        // models becomes "10".
        val perModel = line.number.toIntOrNull()?.takeIf { it > 0 } ?: 1
        line.number = (perModel * models).toString()
        // Costs are scaled by the model count alone, not by the per-model number.
        line.costs = scaledCosts(line.costs, models.toDouble())
        line.selections?.forEach { scaleLine(models, it) }
    }

    private fun matchesOption(actualEntryId: String, linkTargetId: String?, sel: SelectionVO): Boolean {
        return sel.entryId.endsWith(actualEntryId) ||
            sel.id == actualEntryId ||
            (linkTargetId != null && sel.entryId.endsWith(linkTargetId))
    }

    private fun cascadeNumber(selections: List<SelectionVO>?, newNumber: String) {
        selections?.forEach { sel ->
            if (sel.type == "upgrade") {
                // Only upgrades take the new number; other children and everything beneath them
                // are left as they are.
                sel.number = newNumber
                rescaleCostsForNumber(sel)
                cascadeNumber(sel.selections, newNumber)
            }
        }
    }

    private fun walkFixedCountSplit(
        predicate: (SelectionGroup) -> Boolean,
        groups: List<SelectionGroup>,
    ): SelectionGroup? {
        groups.forEach { group ->
            if (group.isFixedCountSplit && predicate(group)) return group
            // Parents are tested before their nested groups, so the outermost match is returned.
            walkFixedCountSplit(predicate, group.nestedGroups)?.let { return it }
        }
        return null
    }

    // Strips any "::"-joined path prefix from an entry id
    private fun getBaseEntryId(entryId: String?): String? {
        if (entryId == null) return null
        return if (entryId.contains("::")) entryId.substringAfterLast("::") else entryId
    }

    private fun findCountSelectionRecursively(parent: SelectionVO, id: String): SelectionVO? {
        // Direct children are checked before any deeper level is searched.
        parent.selections?.firstOrNull { it.id == id }?.let { return it }
        parent.selections?.forEach { child ->
            findCountSelectionRecursively(child, id)?.let { return it }
        }
        return null
    }

    // Rescales nested upgrade numbers (and their costs) from one model count to another
    private fun cascadeModelCount(parent: SelectionVO, from: Int, to: Int) {
        parent.selections?.forEach { nestedSel ->
            if (nestedSel.type == "upgrade") {
                val nested = nestedSel.number.toIntOrNull() ?: 1
                // Divisible counts keep their per-model ratio, e.g. from=5, to=10, nested=10 gives
                // 20; any other count, or a from of 0, resets to the new model count.
                val scaled = if (from > 0 && nested % from == 0) nested / from * to else to
                ForcesLog.d("    Cascading to '${nestedSel.name}': ${nestedSel.number} -> $scaled")
                if (nested > 0 && scaled != nested) {
                    // Costs follow the count ratio, e.g. 2 -> 4 scales by 2.0; a count of 0 is
                    // skipped to avoid dividing by zero, and an unchanged count needs no scaling.
                    nestedSel.costs = scaledCosts(nestedSel.costs, scaled.toDouble() / nested)
                }
                nestedSel.number = scaled.toString()
                cascadeModelCount(nestedSel, from, to)
            }
        }
    }

    private fun findWeaponSelectionRecursively(parent: SelectionVO, id: String): SelectionVO? {
        parent.selections?.firstOrNull { it.id == id }?.let { return it }
        parent.selections?.forEach { child ->
            findWeaponSelectionRecursively(child, id)?.let { return it }
        }
        return null
    }

    private fun collectSubGroups(subGroupIds: MutableSet<String>, group: SelectionEntryGroupVO) {
        group.selectionEntryGroups?.forEach { nested ->
            subGroupIds.add(nested.id)
            collectSubGroups(subGroupIds, nested)
        }
    }
}
