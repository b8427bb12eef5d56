package com.selvivia.forcescore.modifiers

import com.selvivia.bsparse.vo.ConditionVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.LocalConditionGroupVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO

/**
 * Gathers candidate selections for local condition groups and counts how many satisfy a group's
 * conditions.
 */
object LocalConditionGroupSelections {

    /** All selections under [force]'s subtree, honouring the include-cone flags. */
    fun inForce(
        force: ForceVO?,
        includeChildSelections: Boolean,
        includeChildForces: Boolean,
    ): List<SelectionVO> {
        // A missing force contributes no candidates.
        if (force == null) return emptyList()
        val out = ArrayList<SelectionVO>()
        collect(force, out, includeChildSelections, includeChildForces)
        return out
    }

    /** All selections across every root force of [roster]. */
    fun inRoster(
        roster: RosterVO?,
        includeChildSelections: Boolean,
        includeChildForces: Boolean,
    ): List<SelectionVO> {
        val out = ArrayList<SelectionVO>()
        // Starts from every root force; child forces are reached only when [includeChildForces] is
        // set.
        roster?.forces?.forEach { collect(it, out, includeChildSelections, includeChildForces) }
        return out
    }

    /**
     * Expands an explicit candidate list with each candidate's nested-selection subtree when
     * [includeChildSelections] is set.
     */
    fun withDescendants(
        selections: List<SelectionVO>?,
        includeChildSelections: Boolean,
    ): List<SelectionVO> {
        if (selections == null) return emptyList()
        // Returns the caller's list itself, not a copy.
        if (!includeChildSelections) return selections
        val out = ArrayList<SelectionVO>()
        for (selection in selections) {
            out.add(selection)
            descendants(selection, out)
        }
        return out
    }

    /** Just [selection]'s nested children, recursively. */
    fun descendantsOf(selection: SelectionVO?): List<SelectionVO> {
        val out = ArrayList<SelectionVO>()
        if (selection != null) descendants(selection, out)
        return out
    }

    /**
     * Evaluates a single [group] against [candidates]: true when NO `conditions` are present or
     * when the count of candidates satisfying the conjunction passes the group's numeric `type`.
     */
    fun matches(group: LocalConditionGroupVO, candidates: List<SelectionVO>): Boolean {
        val conditions = group.conditions ?: return true
        // An unparseable value compares against 0.
        val threshold = group.value.toDoubleOrNull() ?: 0.0
        // A candidate counts only when it satisfies every condition. For example, "atLeast" with
        // value "2" and 3 matching candidates gives true.
        val count = candidates.count { candidate ->
            conditions.all { matchesCandidate(it, candidate) }
        }.toDouble()
        // The type is matched case-insensitively; an unknown type passes.
        return when (group.type.lowercase()) {
            "atleast", "greaterthanorequalto", "greaterthanorequal" -> count >= threshold
            "greaterthan" -> count > threshold
            "lessthanorequalto", "lessthanorequal", "atmost" -> count <= threshold
            "lessthan" -> count < threshold
            "equalto" -> count == threshold
            "notequalto" -> count != threshold
            else -> true
        }
    }

    /** A candidate satisfies one condition when it matches the authored child id by instanceOf semantics. */
    fun matchesCandidate(condition: ConditionVO, candidate: SelectionVO): Boolean = when (condition.type.lowercase()) {
        "instanceof" -> selectionMatchesId(candidate, condition.childId)
        "notinstanceof" -> !selectionMatchesId(candidate, condition.childId)
        // Other condition types don't key by child id, so they match every candidate.
        else -> true
    }

    /**
     * True when [selection]'s id or entry id is [targetId], its entry id contains [targetId], or
     * one of its categories carries [targetId] as id or entry id. Empty [targetId] never matches.
     */
    fun selectionMatchesId(selection: SelectionVO, targetId: String): Boolean {
        // Every string contains the empty string, so without this guard the `contains` check would
        // match every selection.
        if (targetId.isEmpty()) return false
        val matchesSelf = selection.id == targetId ||
            selection.entryId == targetId ||
            selection.entryId.contains(targetId)
        val matchesCategory = selection.categories?.any { it.entryId == targetId || it.id == targetId } == true
        return matchesSelf || matchesCategory
    }

    private fun collect(
        force: ForceVO,
        out: MutableList<SelectionVO>,
        includeChildSelections: Boolean,
        includeChildForces: Boolean,
    ) {
        // Pre-order: each selection comes before its descendants. Duplicates are kept.
        force.selections?.forEach { selection ->
            out.add(selection)
            if (includeChildSelections) descendants(selection, out)
        }
        if (includeChildForces) {
            force.forces?.forEach { child -> collect(child, out, includeChildSelections, includeChildForces) }
        }
    }

    /**
     * Depth-first with no depth limit.
     */
    private fun descendants(selection: SelectionVO, out: MutableList<SelectionVO>) {
        selection.selections?.forEach { child ->
            out.add(child)
            descendants(child, out)
        }
    }
}
