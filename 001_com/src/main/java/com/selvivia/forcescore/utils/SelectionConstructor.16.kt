package com.selvivia.forcescore.utils

import com.selvivia.bsparse.vo.CategoryVO
import com.selvivia.bsparse.vo.CostVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.ModifierVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.modifiers.CostRehydrator

// Helpers for normalizing line costs, comparing default-selection candidates and matching categories.
object SelectionConstructor {
    /* Returns the cost list that should govern `sel`. Three-tier fallback:
       1. `own` if the caller passed one (non-null precedence).
       2. The costs of the shared `SelectionEntryVO` referenced by `sel.entryId`'s leaf
          segment (after the last "::"), when that entry exists in
          `resources.sharedSelectionEntries`.
       3. null. */
    private fun normalizeLineCostsRates(
        resources: RosterEditingResourcesInterface,
        sel: SelectionVO,
        own: List<CostVO>?,
    ): List<CostVO>? {
        // An empty but non-null list still wins and blocks the shared-entry fallback.
        if (own != null) return own
        // A trailing "::" leaves an empty leaf, which counts as no entry; "a::b::c" looks up "c".
        val leaf = sel.entryId.split("::").lastOrNull()?.ifEmpty { null } ?: return null
        return resources.sharedSelectionEntries[leaf]?.costs
    }

    /* Rehydrates the costs of `sel` from the list chosen by `normalizeLineCostsRates`,
       then walks every child selection, which has no own list and so falls back
       to its shared entry's costs. */
    private fun normalizeLineCostsWalk(
        resources: RosterEditingResourcesInterface,
        sel: SelectionVO,
        own: List<CostVO>?,
    ) {
        val src = normalizeLineCostsRates(resources, sel, own)
        if (src != null) {
            val sub = CostRehydrator.rehydratedCosts(sel, src)
            // A null result leaves the existing costs untouched.
            if (sub !== null) sel.costs = sub
        }
        // Children get null so they never inherit this selection's own list; each resolves from
        // its shared entry.
        sel.selections?.forEach { child ->
            normalizeLineCostsWalk(resources, child, null)
        }
    }

    /* Comparator for default candidates given as (id, name) pairs. Ascending
       cheapest-first by `resolvedDefaultIdCostOf` of the ids, then by
       `naturalCompare` of the names. */
    private fun compareDefaultCandidates(
        links: List<EntryLinkVO>,
        entries: List<SelectionEntryVO>,
        resources: RosterEditingResourcesInterface,
        a: Pair<String, String>,
        b: Pair<String, String>,
    ): Int {
        val cost = resolvedDefaultIdCostOf(links, entries, resources, a.first)
            .compareTo(resolvedDefaultIdCostOf(links, entries, resources, b.first))
        // Only equal costs fall through to name order.
        if (cost != 0) return cost
        return naturalCompare(a.second, b.second)
    }

    // Return the matched text; used by naturalCompare.
    private fun matchTextA(it: MatchResult): String = it.value
    private fun matchTextB(it: MatchResult): String = it.value

    /**
     * The modifier value may name either the category's entryId or its id.
     */
    private fun modifierMatchesCategory(modifier: ModifierVO, it: CategoryVO) =
        it.entryId == modifier.value || it.id == modifier.value
}
