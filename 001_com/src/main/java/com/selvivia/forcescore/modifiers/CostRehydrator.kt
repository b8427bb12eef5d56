package com.selvivia.forcescore.modifiers

import com.selvivia.bsparse.vo.CostVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.utils.UnitCostModifierEvaluator

/**
 * Re-derives selection `costs` from the catalogue's per-member rates:
 *
 *   **total = catalogue per-member cost × number**
 *
 * A cost type with no (or a zero) catalogue rate on that entry is left alone.
 */
object CostRehydrator {

    /**
     * Rehydrates every selection under [force] (recursively into child selections) against
     * [resources]'s catalogue. Returns the count of selections whose `costs` were actually rewritten.
     */
    fun rehydrateForce(force: ForceVO, resources: RosterEditingResources): Int {
        var changed = 0
        // Only the force's top-level selections are treated as roots. Their children are
        // rehydrated with isRoot false and get no root-link fallback.
        force.selections?.forEach { changed += rehydrateRecursively(it, resources, isRoot = true) }
        if (changed > 0) {
            ForcesLog.d("[CostRehydrator] force='${force.name}': repriced $changed selection(s) from the catalogue")
        }
        return changed
    }

    /**
     * The `<cost>` entries the rebuild prices [selection] off, or null when the selection is not
     * resolvable to a catalogue entry or link.
     *
     * The last non-empty `::` segment of the `entryId` is the leaf id. A link on the path that targets
     * the leaf wins over the plain entry; root selections additionally fall back to any root link
     * targeting the leaf.
     */
    fun catalogueRates(
        selection: SelectionVO,
        resources: RosterEditingResources,
        isRoot: Boolean,
    ): List<CostVO>? {
        // Empty segments from leading, trailing or doubled "::" are dropped, so "a::b::" has leaf
        // "b". A blank entryId has no leaf and gives null.
        val segments = selection.entryId.split("::").filter { it.isNotEmpty() }
        val leaf = segments.lastOrNull() ?: return null
        val entry = resources.sharedSelectionEntries[leaf] ?: resources.rootSelectionEntries[leaf]
        // The path is searched nearest-to-leaf first. For "L1::L2::E", L2 is checked before L1,
        // and only a link whose targetId is "E" is accepted.
        val pathLink = segments.dropLast(1).asReversed().firstNotNullOfOrNull { id ->
            resources.rootSelectionEntryLinks[id]?.takeIf { it.targetId == leaf }
        }
        val link = pathLink ?: if (isRoot) {
            // The first matching link in the map's iteration order is used.
            resources.rootSelectionEntryLinks.values.firstOrNull { it.targetId == leaf }
        } else {
            null
        }
        if (entry == null && link == null) return null
        // When the link has no costs list, the entry's costs are used. The result can still be
        // null even though an entry or link was found.
        return link?.costs ?: entry?.costs
    }

    /**
     * Rebuilds [selection]'s `costs` from [rates] scaled by its `number`, or returns null when
     * nothing would change.
     */
    fun rehydratedCosts(selection: SelectionVO, rates: List<CostVO>): ArrayList<CostVO>? {
        // A selection without a costs list is never given one, and cost types that exist only in
        // the catalogue are not added.
        val costs = selection.costs ?: return null
        // A missing or sub-1 number is treated as a single member.
        val number = selection.number.trim().toDoubleOrNull()?.coerceAtLeast(1.0) ?: 1.0
        var changed = false
        val fresh = ArrayList<CostVO>(costs.size)
        for (cost in costs) {
            // Only a type the catalogue prices with a non-zero rate gets rebuilt; others keep their value.
            val rate = rates.firstOrNull { it.typeId == cost.typeId }?.value?.trim()?.toDoubleOrNull()
            val value = if (rate != null && rate != 0.0) {
                // With rate "5" and number "3" the value is 15. With number "0" it is 5, because
                // the number is raised to at least 1.
                UnitCostModifierEvaluator.formatCostValue(rate * number)
            } else {
                cost.value
            }
            // The comparison is on strings, so an equal amount written differently still counts as
            // a change.
            if (value != cost.value) changed = true
            // New CostVO objects are built, so the original costs stay untouched when null is
            // returned.
            fresh.add(CostVO().apply { name = cost.name; typeId = cost.typeId; this.value = value })
        }
        return if (changed) fresh else null
    }

    /**
     * Rescales a single selection's `costs` to its current `number` against the catalogue rate.
     *
     * Returns false (leaves the selection untouched) when no catalogue rate can be resolved or the
     * computed `costs` would be identical.
     */
    fun rescaleToNumber(selection: SelectionVO, resources: RosterEditingResources, isRoot: Boolean = false): Boolean {
        val rates = catalogueRates(selection, resources, isRoot) ?: return false
        val fresh = rehydratedCosts(selection, rates) ?: return false
        selection.costs = fresh
        return true
    }

    private fun rehydrateRecursively(selection: SelectionVO, resources: RosterEditingResources, isRoot: Boolean): Int {
        var changed = 0
        catalogueRates(selection, resources, isRoot)?.let { rates ->
            rehydratedCosts(selection, rates)?.let { fresh ->
                ForcesLog.d("[CostRehydrator]   '${selection.name}': ${selection.costs} -> $fresh")
                selection.costs = fresh
                changed++
            }
        }
        // Children are processed even when the parent had no rates or did not change.
        selection.selections?.forEach { changed += rehydrateRecursively(it, resources, isRoot = false) }
        return changed
    }
}
