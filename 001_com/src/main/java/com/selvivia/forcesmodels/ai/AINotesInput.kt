package com.selvivia.forcesmodels.ai

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.RosterSummaryDetail

object AINotesInput
{
    fun selectionSummary(selections: List<SelectionVO>): String =
        selections.joinToString("\n") { sel ->
            val count = sel.number.toIntOrNull() ?: 1
            if (count > 1) "- ${count}× ${sel.name}" else "- ${sel.name}"
        }

    // Forces with null selections add nothing; with no selections at all the result is an empty
    // string.
    fun forceVOSummary(forces: List<ForceVO>): String =
        selectionSummary(forces.flatMap { it.selections ?: emptyList() })

    /** Prefers the force's own roster summary, falling back to the parsed selections. */
    fun forceUnitList(force: ForceInterface?, forces: List<ForceVO>): String =
        force?.getRosterSummary(RosterSummaryDetail.Medium) ?: forceVOSummary(forces)

    // Only the first force's catalogue counts; null when the list is empty.
    fun faction(forces: List<ForceVO>): String? = forces.firstOrNull()?.catalogueName

    /** Uses [explicit] unless it is null or blank. */
    fun gameSystemName(explicit: String?, fallback: String): String =
        explicit?.takeUnless { it.isBlank() } ?: fallback

    /** Uses [explicit] unless it is null or blank, otherwise the unit's game system name. */
    fun unitGameSystemName(explicit: String?, unit: GenericUnit): String =
        explicit?.takeUnless { it.isBlank() } ?: unit.gameSystem.displayName
}
