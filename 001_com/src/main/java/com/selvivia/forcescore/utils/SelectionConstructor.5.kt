package com.selvivia.forcescore.utils

import com.selvivia.bsparse.vo.ConstraintVO
import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.ModifierGroupVO
import com.selvivia.bsparse.vo.ModifierVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO

object SelectionConstructor {

    /**
     * Check if a constraint is a positive "min" scoped to the parent or to the
     * containing group.
     */
    private fun hasMinimumConstraint(
        constraint: ConstraintVO,
        containingGroupId: String? = null,
        entry: SelectionEntryVO? = null,
        forceEntry: ForceEntryVO? = null,
        forceSelections: List<SelectionVO>? = null,
        contextGatedOnly: Boolean = false
    ): Boolean {
        // Use modifier-resolved value when entry is provided, otherwise fall back to base XML value
        val effectiveMin = if (entry != null) {
            resolveEffectiveConstraintValue(constraint, entry, forceEntry, forceSelections, contextGatedOnly)
        } else {
            // A non-numeric value counts as 0, so it never qualifies as a minimum. "1.5" truncates
            // to 1.
            constraint.value.toDoubleOrNull()?.toInt() ?: 0
        }
        // A "parent" scope always qualifies. A group-id scope qualifies only when
        // containingGroupId is given.
        return (constraint.scope == "parent" ||
                (containingGroupId != null && constraint.scope == containingGroupId)) &&
                constraint.type == "min" &&
                effectiveMin >= 1
    }

    /**
     * Check whether a constraint has automatic="true" with a positive min value.
     */
    private fun isAutomaticConstraint(
        constraint: ConstraintVO,
        entry: SelectionEntryVO? = null,
        forceEntry: ForceEntryVO? = null,
        forceSelections: List<SelectionVO>? = null,
        contextGatedOnly: Boolean = false
    ): Boolean {
        val effectiveValue = if (entry != null) {
            resolveEffectiveConstraintValue(constraint, entry, forceEntry, forceSelections, contextGatedOnly).toDouble()
        } else {
            constraint.value.toDoubleOrNull() ?: 0.0
        }
        return constraint.automatic == "true" &&
                constraint.type == "min" &&
                effectiveValue >= 1.0
    }

    /** Returns true if a constraint should trigger auto-add/remove. */
    private fun shouldAutoAdd(
        constraint: ConstraintVO,
        containingGroupId: String? = null,
        entry: SelectionEntryVO? = null,
        forceEntry: ForceEntryVO? = null,
        forceSelections: List<SelectionVO>? = null,
        contextGatedOnly: Boolean = false
    ): Boolean {
        // An automatic min qualifies whatever its scope.
        return hasMinimumConstraint(constraint, containingGroupId, entry, forceEntry, forceSelections, contextGatedOnly)
                || isAutomaticConstraint(constraint, entry, forceEntry, forceSelections, contextGatedOnly)
    }

    /**
     * Resolve the effective constraint value by applying the entry's modifiers
     * (direct ones and those of non-repeating modifier groups whose gate passes)
     * that target the constraint's id and pass `shouldApplyModifier`.
     * Supports `set`, `increment`, `decrement`, `add`; the result never drops below 0.
     */
    private fun resolveEffectiveConstraintValue(
        constraint: ConstraintVO,
        entry: SelectionEntryVO,
        forceEntry: ForceEntryVO?,
        forceSelections: List<SelectionVO>?,
        contextGatedOnly: Boolean = false
    ): Int {
        val baseValue = constraint.value.toDoubleOrNull() ?: 0.0
        val fieldId = constraint.id
        // An empty id cannot be matched by a modifier's field, so the truncated base is returned.
        if (fieldId.isEmpty()) return baseValue.toInt()

        val directMods = entry.modifiers
            ?.filter { it.field == fieldId && isUnconditionalScalable(contextGatedOnly, it) }
            ?.filter { ConditionEvaluator.shouldApplyModifier(it, forceEntry, forceSelections) }
            ?: emptyList()

        // Groups with repeats are skipped entirely here, even when their gate would pass.
        val groupMods = entry.modifierGroups
            ?.filter { it.repeats.isNullOrEmpty() }
            ?.filter { modifierGroupGatePasses(it, forceEntry, forceSelections) }
            ?.flatMap { group ->
                // A group with its own conditions counts as a gate for all of its modifiers
                val groupHasGate = !group.conditions.isNullOrEmpty() ||
                    !group.conditionGroups.isNullOrEmpty()
                group.modifiers?.filter {
                    // In contextGatedOnly mode, a group modifier counts only if its group has
                    // conditions or the modifier itself passes isGated. Repeating modifiers never
                    // count.
                    it.field == fieldId && it.repeats.isNullOrEmpty() &&
                        (!contextGatedOnly || groupHasGate || isGated(it))
                }?.filter { ConditionEvaluator.shouldApplyModifier(it, forceEntry, forceSelections) }
                    ?: emptyList()
            }
            ?: emptyList()

        val applicable = directMods + groupMods
        // With no applicable modifiers, the truncated base is returned as is.
        if (applicable.isEmpty()) return baseValue.toInt()

        var result = baseValue
        // Only the last "set" in list order counts, and it is applied before any add or decrement
        // wherever those appear. For example, base 1 with set 3, increment 1 and decrement 2 gives
        // 3 + 1 - 2 = 2.
        applicable.filter { it.type == "set" }.lastOrNull()
            ?.let { result = it.value.toDoubleOrNull() ?: result }
        applicable.filter { it.type == "add" || it.type == "increment" }
            .forEach { result += (it.value.toDoubleOrNull() ?: 0.0) }
        applicable.filter { it.type == "decrement" }
            .forEach { result -= (it.value.toDoubleOrNull() ?: 0.0) }
        // toInt truncates toward zero before the clamp, so 2.9 becomes 2 and -0.5 becomes 0.
        return result.toInt().coerceAtLeast(0)
    }

    /**
     * Evaluate whether a modifier group's conditions/conditionGroups pass.
     * Empty groups pass; `type="or"` is OR, anything else AND.
     */
    private fun modifierGroupGatePasses(
        group: ModifierGroupVO,
        forceEntry: ForceEntryVO?,
        forceSelections: List<SelectionVO>?,
        catalogueId: String? = null
    ): Boolean {
        val hasConditions = !group.conditions.isNullOrEmpty()
        val hasGroups = !group.conditionGroups.isNullOrEmpty()
        // A group without conditions always passes, so its modifiers apply unconditionally.
        if (!hasConditions && !hasGroups) return true

        // An empty type is treated as AND.
        return when (group.type.ifEmpty { "and" }) {
            "or" -> {
                (group.conditions?.any { ConditionEvaluator.evaluateCondition(it, forceEntry, forceSelections, userSelection = null, catalogueId = catalogueId) } ?: false) ||
                (group.conditionGroups?.any { ConditionEvaluator.evaluateConditionGroup(it, forceEntry, forceSelections, userSelection = null, catalogueId = catalogueId) } ?: false)
            }
            else -> {
                (group.conditions?.all { ConditionEvaluator.evaluateCondition(it, forceEntry, forceSelections, userSelection = null, catalogueId = catalogueId) } ?: true) &&
                (group.conditionGroups?.all { ConditionEvaluator.evaluateConditionGroup(it, forceEntry, forceSelections, userSelection = null, catalogueId = catalogueId) } ?: true)
            }
        }
    }

}
