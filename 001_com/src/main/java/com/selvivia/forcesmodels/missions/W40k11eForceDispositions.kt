package com.selvivia.forcesmodels.missions

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO

/**
 * Looks up Force Disposition names, either from the cached mission data or
 * from a roster's selections.
 */
object W40k11eForceDispositions {

    /**
     * Name of the roster selection holding the chosen disposition as its
     * first child selection.
     */
    const val ROSTER_SELECTION_NAME = "Force Disposition"

    /**
     * The Force Disposition names from the cached mission data, falling back
     * to the built-in matrix names when the cache is missing or empty.
     */
    fun cached(): List<String> =
        W40k11eMissionsCache.loadCached()?.forceDispositions?.takeIf { it.isNotEmpty() }
            ?: W40k11eMatrix.dispositions.map { it.name }

    /**
     * The disposition chosen on a roster, or null if no matching selection
     * with a non-blank choice is present.
     */
    fun fromRoster(roster: RosterVO): String? =
        roster.forces?.firstNotNullOfOrNull { fromForce(it) }

    private fun fromForce(force: ForceVO): String? {
        // A force's own top-level selections win over its nested forces, searched depth-first; the
        // first non-null result is returned.
        force.selections?.firstNotNullOfOrNull { fromSelection(it) }?.let { return it }
        force.forces?.firstNotNullOfOrNull { fromForce(it) }?.let { return it }
        return null
    }

    private fun fromSelection(selection: SelectionVO): String? {
        if (selection.name == ROSTER_SELECTION_NAME) {
            // Only the first child selection is read. A whitespace-only name becomes null, so the
            // search goes on to later selections and forces instead of stopping.
            return selection.selections?.firstOrNull()?.name?.trim()?.takeIf { it.isNotEmpty() }
        }
        return null
    }
}
