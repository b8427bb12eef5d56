package com.selvivia.forcescore.modifiers

import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO

/**
 * Totals a single cost field ([com.selvivia.bsparse.vo.CostVO.typeId]) across a
 * [RosterVO] tree, reading each node's own `costs` list. Cost values that do not parse as a
 * number count as zero.
 */
object CostFieldTotals {

    /**
     * Walks [selection] and all nested child selections, summing every [com.selvivia.bsparse.vo.CostVO]
     * whose [com.selvivia.bsparse.vo.CostVO.typeId] equals [costTypeId].
     */
    fun inSelectionTree(selection: SelectionVO?, costTypeId: String): Double {
        // A null selection adds 0.0, so null child entries inside a tree are simply skipped.
        if (selection == null) return 0.0
        // Each node adds only its own costs list before its children are added, so a parent and
        // its children are each counted in full.
        var total = ownCosts(selection, costTypeId)
        selection.selections?.forEach { total += inSelectionTree(it, costTypeId) }
        return total
    }

    /**
     * [inSelectionTree] summed over each selection in [selections].
     */
    fun inSelections(selections: List<SelectionVO>?, costTypeId: String): Double {
        if (selections == null) return 0.0
        return selections.sumOf { inSelectionTree(it, costTypeId) }
    }

    /**
     * Sums a [ForceVO]'s own declared `costs` plus its selection trees (via [inSelections]), then
     * recurses into any nested sub-forces.
     */
    fun inForce(force: ForceVO?, costTypeId: String): Double {
        if (force == null) return 0.0
        // Only the force's own entries of this type count. For example, costs ("pts","10"),
        // ("pts","x") and ("pl","3") give 10.0 for "pts".
        var total = force.costs?.filter { it.typeId == costTypeId }
            ?.sumOf { it.value.toDoubleOrNull() ?: 0.0 } ?: 0.0
        total += inSelections(force.selections, costTypeId)
        // Sub-forces go through inForce, so their own force-level costs are included as well.
        force.forces?.forEach { total += inForce(it, costTypeId) }
        return total
    }

    /**
     * Sums [inForce] over every top-level force in [roster].
     */
    fun inRoster(roster: RosterVO?, costTypeId: String): Double =
        roster?.forces?.sumOf { inForce(it, costTypeId) } ?: 0.0

    /**
     * [inForce]'s selections-only counterpart: skips [ForceVO.costs] while still recursing into
     * nested sub-forces.
     */
    fun inForceSelections(force: ForceVO?, costTypeId: String): Double {
        if (force == null) return 0.0
        var total = inSelections(force.selections, costTypeId)
        // The recursion stays selections-only, so force-level costs are skipped at every depth.
        force.forces?.forEach { total += inForceSelections(it, costTypeId) }
        return total
    }

    /**
     * Selections-only roster-level total for [costTypeId], without [inRoster]'s `force.costs` inclusion.
     */
    fun inRosterSelections(roster: RosterVO?, costTypeId: String): Double =
        roster?.forces?.sumOf { inForceSelections(it, costTypeId) } ?: 0.0

    /** Sums [forceEntry]'s own declared [com.selvivia.bsparse.vo.CostVO]s matching [costTypeId]. */
    fun onForceEntry(forceEntry: ForceEntryVO?, costTypeId: String): Double =
        forceEntry?.costs?.filter { it.typeId == costTypeId }
            ?.sumOf { it.value.toDoubleOrNull() ?: 0.0 } ?: 0.0

    private fun ownCosts(selection: SelectionVO, costTypeId: String): Double =
        selection.costs?.filter { it.typeId == costTypeId }
            ?.sumOf { it.value.toDoubleOrNull() ?: 0.0 } ?: 0.0
}
