package com.selvivia.forcescore.validation

import com.selvivia.bsparse.vo.ConstraintVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.modifiers.LocalConditionGroupSelections
import com.selvivia.forcescore.modifiers.ModifierEvaluator

/**
 * Resolves the effective "max N of this unit" cap for a single
 * [EntryLinkVO] as seen from inside a [ForceVO].
 *
 * Caps come from `max` constraints with `force` or `roster` scope on the
 * link itself or on its target entry. The tightest applicable cap wins.
 */
object UnitLimitResolver {

    /**
     * @property current How many matching selections already exist in the cap's scope.
     * @property max The cap, after modifiers.
     * @property scope `force` or `roster`.
     */
    data class Limit(val current: Int, val max: Int, val scope: String) {
        /**
         * Reaching the cap counts as full, so no more may be added. With max 2 and current 2, the
         * limit is full but not exceeded.
         */
        val isFull: Boolean get() = current >= max
        /**
         * This holds only when strictly over the cap, so a full limit is not reported as a
         * violation.
         */
        val isExceeded: Boolean get() = current > max
    }

    /**
     * Returns null when no count cap applies. On a tie, minByOrNull keeps the first match, and
     * link constraints come before entry constraints.
     */
    fun limitFor(
        entryLink: EntryLinkVO,
        targetEntry: SelectionEntryVO?,
        force: ForceVO?,
        roster: RosterVO?,
        resources: RosterEditingResources
    ): Limit? {
        return candidateConstraints(entryLink, targetEntry)
            .mapNotNull { (constraint, fromEntry) ->
                if (!isCountCap(constraint)) return@mapNotNull null
                val value = resolveConstraintValue(
                    constraint, entryLink, targetEntry, force, roster, resources
                )
                // A zero cap is kept, so the unit is full even with no selections.
                if (value < 0) return@mapNotNull null // negative: no cap
                val count = countMatching(constraint, entryLink, fromEntry, force, roster)
                Limit(count, value, constraint.scope)
            }
            // With several caps, the one with the least room left is the one that bites.
            .minByOrNull { it.max - it.current }
    }

    // Every constraint on the link, plus the target entry's `max` constraints.
    // The Boolean marks whether the constraint came from the target entry.
    fun candidateConstraints(
        entryLink: EntryLinkVO,
        targetEntry: SelectionEntryVO?
    ): List<Pair<ConstraintVO, Boolean>> =
        entryLink.constraints.orEmpty().map { it to false } +
            targetEntry?.constraints.orEmpty()
                .filter { it.type == "max" }
                .map { it to true }

    /** A `max` on the selection count with `force` or `roster` scope. */
    fun isCountCap(constraint: ConstraintVO): Boolean =
        constraint.type == "max" &&
            (constraint.scope == "force" || constraint.scope == "roster") &&
            (constraint.field == "selections" || constraint.field.isEmpty())

    /**
     * Resolves the cap's value through [ConstraintResolver.resolveConstraintValue],
     * applying the link's and the target entry's modifiers together with those
     * of their modifier groups whose conditions currently hold.
     */
    fun resolveConstraintValue(
        constraint: ConstraintVO,
        entryLink: EntryLinkVO,
        targetEntry: SelectionEntryVO?,
        force: ForceVO?,
        roster: RosterVO?,
        resources: RosterEditingResources
    ): Int {
        // A null roster becomes an empty RosterVO so the context always has one. Counting still
        // sees no forces in that case.
        val context = ModifierEvaluator.RosterContext(
            roster = roster ?: RosterVO(),
            force = force,
            parentSelection = null,
            resources = resources
        )
        val evaluator = ModifierEvaluator()
        // Group modifiers count only while their group's conditions hold. They follow the link's
        // and the entry's own modifiers in the list.
        val triggeredGroupModifiers = (entryLink.modifierGroups.orEmpty() +
                targetEntry?.modifierGroups.orEmpty())
            .filter { evaluator.shouldApplyModifierGroup(it, context) }
            .flatMap { it.modifiers.orEmpty() }
        return ConstraintResolver(resources).resolveConstraintValue(
            constraint,
            entryLink.modifiers.orEmpty() + targetEntry?.modifiers.orEmpty() + triggeredGroupModifiers,
            force,
            roster
        )
    }

    fun countMatching(
        constraint: ConstraintVO,
        entryLink: EntryLinkVO,
        fromEntry: Boolean,
        force: ForceVO?,
        roster: RosterVO?
    ): Int {
        // Only the exact string "true" turns this on. Null or any other text leaves it off.
        val includeChildSelections = constraint.includeChildSelections == "true"

        // Roster-scoped caps count across every force, child forces included.
        val selections: List<SelectionVO> = if (constraint.scope == "roster") {
            // A null roster yields a count of zero. This branch ignores the constraint's
            // includeChildForces flag.
            roster?.forces.orEmpty().flatMap {
                LocalConditionGroupSelections.inForce(it, includeChildSelections, includeChildForces = true)
            }
        } else {
            LocalConditionGroupSelections.inForce(
                force, includeChildSelections, constraint.includeChildForces == "true"
            )
        }

        // Link caps match selections produced through this link; entry caps
        // match any selection whose entry id ends in the target id.
        val producedId = entryLink.id + "::" + entryLink.targetId
        return selections.count {
            // Entry caps compare only the segment after the last "::". An entryId of "x::y::T"
            // matches targetId "T" whichever link produced it.
            if (fromEntry) it.entryId.substringAfterLast("::") == entryLink.targetId
            else it.entryId.contains(producedId)
        }
    }
}
