package com.selvivia.forcescore.modifiers

import com.selvivia.bsparse.vo.ConditionGroupVO
import com.selvivia.bsparse.vo.ConditionVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.LocalConditionGroupVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog

class ModifierEvaluator {

    private fun evaluateConditionGroup(
        group: ConditionGroupVO,
        context: Any,
    ): Boolean {
        val hasConditions = !group.conditions.isNullOrEmpty()
        val hasNestedGroups = !group.conditionGroups.isNullOrEmpty()
        val hasLocalGroups = !group.localConditionGroups.isNullOrEmpty()
        // A group with no conditions, nested groups or local groups is true before its type is
        // read, so an empty "not" or "count" group also passes.
        if (!hasConditions && !hasNestedGroups && !hasLocalGroups) return true

        ForcesLog.d("  [ModifierEvaluator] Evaluating condition group: type=${group.type}, conditions=${group.conditions?.size ?: 0}, nestedGroups=${group.conditionGroups?.size ?: 0}, localGroups=${group.localConditionGroups?.size ?: 0}")

        val allResults = mutableListOf<Boolean>()

        // Evaluate conditions
        group.conditions?.forEach { condition ->
            allResults.add(evaluateCondition(condition, context))
        }

        // Evaluate nested ConditionGroups (recursive)
        group.conditionGroups?.forEach { nestedGroup ->
            allResults.add(evaluateConditionGroup(nestedGroup, context))
        }

        // Evaluate LocalConditionGroups
        group.localConditionGroups?.forEach { localGroup ->
            allResults.add(evaluateLocalConditionGroup(localGroup, context))
        }

        // Type matching ignores case. An unknown type counts as true rather than blocking the
        // modifier.
        return when (group.type.lowercase()) {
            "or" -> { val result = allResults.any { it }; ForcesLog.d("  [ModifierEvaluator] OR group results: $allResults → $result"); result }
            "and" -> { val result = allResults.all { it }; ForcesLog.d("  [ModifierEvaluator] AND group results: $allResults → $result"); result }
            "not" -> { val result = allResults.none { it }; ForcesLog.d("  [ModifierEvaluator] NOT group results: $allResults → $result"); result }
            "count" -> {
                // A missing or non-numeric min becomes 1. For example, results [true, false, true]
                // with no min give 2 ≥ 1, which is true.
                val min = group.min?.toIntOrNull() ?: 1
                val count = allResults.count { it }
                val result = count >= min
                ForcesLog.d("  [ModifierEvaluator] COUNT group results: $allResults ($count ≥ $min) → $result")
                result
            }
            else -> { ForcesLog.d("  [ModifierEvaluator] Unknown group type: ${group.type}"); true }
        }
    }

    private fun evaluateLocalConditionGroup(
        localGroup: LocalConditionGroupVO,
        context: Any,
    ): Boolean {
        // A local group whose conditions are null always matches.
        if (localGroup.conditions == null) return true
        // Only the exact string "true" turns these flags on. Any other value, or null, leaves them
        // off.
        val includeChildSelections = localGroup.includeChildSelections == "true"
        val includeChildForces = localGroup.includeChildForces == "true"
        val forceVO: ForceVO? = when (context) {
            is CatalogueContext -> context.force
            is RosterContext -> context.force
            else -> null
        }
        val rosterVO: RosterVO? = when (context) {
            is CatalogueContext -> context.roster
            is RosterContext -> context.roster
            else -> null
        }

        // Only a RosterContext has a self selection, so "self" under any other context passes
        // null. An unrecognised scope leaves no candidates.
        val candidates = when (localGroup.scope.lowercase()) {
            "self" -> LocalConditionGroupSelections.descendantsOf((context as? RosterContext)?.selfSelection)
            "force" -> LocalConditionGroupSelections.inForce(
                forceVO,
                includeChildSelections,
                includeChildForces,
            )
            "roster" -> LocalConditionGroupSelections.inRoster(
                rosterVO,
                includeChildSelections,
                includeChildForces,
            )
            else -> emptyList()
        }

        val result = LocalConditionGroupSelections.matches(localGroup, candidates)
        ForcesLog.d(
            "    [ModifierEvaluator] LocalConditionGroup: type=${localGroup.type}, " +
                "value=${localGroup.value}, scope=${localGroup.scope}, " +
                "includeChildSelections=$includeChildSelections, " +
                "includeChildForces=$includeChildForces, " +
                "candidates=${candidates.size}, result=$result"
        )
        return result
    }

    // Builds one context per selection associated with the subject, each rooted at that partner.
    private fun attachedPartnersFor(condition: ConditionVO, context: Any): List<RosterContext> {
        // Partners are only traversed when the flag is exactly "true", the context is a
        // RosterContext, and the condition counts selections or is an instance check.
        if (condition.traverseAssociationGroup != "true") return emptyList()
        val rosterContext = context as? RosterContext ?: return emptyList()
        if (condition.field != "selections" && condition.type != "instanceOf" && condition.type != "notInstanceOf") return emptyList()
        // Only "self" and "root-entry" scopes resolve a subject here. Other scopes get no
        // partners.
        val subject = when (condition.scope.lowercase()) {
            "self", "root-entry" -> associationSubject(condition.scope, rosterContext)
            else -> null
        } ?: return emptyList()
        // Parent and ancestors are cleared, so scope lookups in each partner context start from
        // the partner alone.
        return SelectionAssociationCount.partners(subject, rosterContext.roster)
            .map { partner ->
                rosterContext.copy(
                    parentSelection = null,
                    ancestorSelections = emptyList(),
                    selfSelection = partner,
                )
            }
    }

    private fun selectionMatchesId(selection: SelectionVO, targetId: String): Boolean {
        return LocalConditionGroupSelections.selectionMatchesId(selection, targetId)
    }

    private fun associationSubject(scope: String, context: RosterContext): SelectionVO? {
        return when (scope.lowercase()) {
            "parent" -> context.parentSelection
            "model-or-unit" -> modelOrUnitOf(context)
            "self" -> context.selfSelection
            "unit" -> unitOf(context)
            "model" -> modelOf(context)
            "root-entry" -> rootEntryOf(context)
            else -> null
        }
    }

    private fun rootEntryOf(context: RosterContext): SelectionVO? {
        // The first ancestor is used as the root. Without ancestors, the parent is used, then
        // self.
        return context.ancestorSelections.firstOrNull()
            ?: context.parentSelection
            ?: context.selfSelection
    }

    private fun modelOrUnitOf(context: RosterContext): SelectionVO? {
        // Unlike selfAndAncestors, this search never looks at the parent selection.
        return (listOfNotNull(context.selfSelection) + context.ancestorSelections.asReversed())
            .firstOrNull { it.type == "model" || it.type == "unit" }
    }

    // Self first, then ancestors nearest-first, then the parent; duplicates removed by id.
    private fun selfAndAncestors(context: RosterContext): List<SelectionVO> {
        // distinctBy keeps the first occurrence, so self wins over an ancestor or parent with the
        // same id.
        return (listOfNotNull(context.selfSelection) +
            context.ancestorSelections.asReversed() +
            listOfNotNull(context.parentSelection))
            .distinctBy { it.id }
    }

    private fun unitOf(context: RosterContext): SelectionVO? {
        // When no unit is found, the root entry stands in for it. modelOf has no such fallback and
        // may return null.
        return selfAndAncestors(context).firstOrNull { it.type == "unit" } ?: rootEntryOf(context)
    }

    private fun modelOf(context: RosterContext): SelectionVO? {
        return selfAndAncestors(context).firstOrNull { it.type == "model" }
    }

    private fun getFieldValue(field: String, scope: String, childId: String?, context: Any): String {
        when (field) {
            "selections" -> return countSelectionsInScope(scope, childId, context).toString()
            "forces" -> return countForcesInScope(scope, childId, context).toString()
            "hidden" -> return if (childId != null && countSelectionsInScope(scope, childId, context) > 0) "false" else "true"
            "associations" -> {
                val rosterContext = context as? RosterContext ?: return "0"
                val subject = associationSubject(scope, rosterContext) ?: return "0"
                if (childId == null) return "0"
                return SelectionAssociationCount.count(subject, childId, rosterContext.roster).toString()
            }
        }

        // Any other field is treated as a cost type summed over the scope.
        val rosterVO: RosterVO? = when (context) {
            is CatalogueContext -> context.roster
            is RosterContext -> context.roster
            else -> null
        }
        val forceVO: ForceVO? = when (context) {
            is CatalogueContext -> context.force
            is RosterContext -> context.force
            else -> null
        }
        // "parent" and "ancestor" both total the whole force, not a single selection.
        val total = when (scope.lowercase()) {
            "parent" -> CostFieldTotals.inForce(forceVO, field)
            "ancestor" -> CostFieldTotals.inForce(forceVO, field)
            "roster" -> CostFieldTotals.inRoster(rosterVO, field)
            "self" -> CostFieldTotals.inSelectionTree((context as? RosterContext)?.selfSelection, field)
            "force" -> CostFieldTotals.inForce(forceVO, field)
            else -> 0.0
        }
        // The total is a Double, so 12 comes out as "12.0" and an unknown scope gives "0.0", not
        // "0".
        return total.toString()
    }

    private fun countForcesInScope(scope: String, forceId: String?, context: Any): Int {
        if (forceId == null) return 0
        // Forces are only counted at roster scope. Matching is by substring, so any entryId
        // containing forceId is counted.
        if (scope.lowercase() != "roster") return 0
        return when (context) {
            is CatalogueContext -> context.roster?.forces?.count { force -> force.entryId.contains(forceId) } ?: 0
            is RosterContext -> context.roster.forces?.count { force -> force.entryId.contains(forceId) } ?: 0
            else -> 0
        }
    }

}
