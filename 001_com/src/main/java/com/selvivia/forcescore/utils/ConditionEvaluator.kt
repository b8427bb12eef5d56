/*
 * Decides whether data-driven conditions, condition groups and modifiers hold for a force entry,
 * its selections, the roster and a catalogue id. shouldApplyModifier is the top entry point: it
 * checks local condition groups, then direct conditions, then condition groups, and returns false
 * at the first failure. Groups reach evaluateCondition through evaluateConditionGroup.
 * evaluateCondition picks its path from type, scope and field: a catalogue check, cost totals from
 * CostFieldTotals, a count over the roster's force tree, or a recursive count of matching
 * selections. The object holds no state, so each call depends only on its arguments, and it logs
 * its steps through ForcesLog.
 */
package com.selvivia.forcescore.utils

import com.selvivia.bsparse.vo.ConditionGroupVO
import com.selvivia.bsparse.vo.ConditionVO
import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.ModifierVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.modifiers.CostFieldTotals
import com.selvivia.forcescore.modifiers.LocalConditionGroupSelections

object ConditionEvaluator {
    
    /**
     * The order of checks decides the path. always/never come first, then primary-catalogue scope,
     * then cost fields, then the forces field. Only conditions whose field is empty, "selections"
     * or "hidden" reach selection counting. For example, field "pts" with type instanceOf goes to
     * evaluateCostCondition, whose else branch returns false.
     */
    fun evaluateCondition(
        condition: ConditionVO,
        forceEntry: ForceEntryVO?,
        forceSelections: List<SelectionVO>? = null,
        roster: RosterVO? = null,
        catalogueId: String? = null
    ): Boolean {
        ForcesLog.d("    [ConditionEvaluator] evaluateCondition: type=${condition.type}, scope=${condition.scope}, childId=${condition.childId}, field=${condition.field}")
        ForcesLog.d("    [ConditionEvaluator] forceEntry: ${forceEntry?.name} (ID: ${forceEntry?.id})")
        ForcesLog.d("    [ConditionEvaluator] forceSelections count: ${forceSelections?.size ?: 0}")
        ForcesLog.d("    [ConditionEvaluator] roster forces count: ${roster?.forces?.size ?: 0}")
        
        // always and never are decided before scope, field or any argument is read, so they hold
        // even when forceEntry, forceSelections and roster are all null.
        when (condition.type) {
            "always" -> return true
            "never" -> return false
            else -> {}
        }
        
        // Handle primary-catalogue scope for catalogue checks
        if (condition.scope == "primary-catalogue") {
            val targetCatalogueId = condition.childId
            // A null catalogueId makes isInCatalogue false, so under this scope notInstanceOf is
            // true when no catalogue id is passed. Any other type under this scope returns false.
            val isInCatalogue = catalogueId != null && catalogueId == targetCatalogueId
            return when (condition.type) {
                "instanceOf" -> {
                    ForcesLog.d("    [ConditionEvaluator] primary-catalogue instanceOf: catalogueId=$catalogueId, childId=$targetCatalogueId -> $isInCatalogue")
                    isInCatalogue
                }
                "notInstanceOf" -> {
                    val result = !isInCatalogue
                    ForcesLog.d("    [ConditionEvaluator] primary-catalogue notInstanceOf: catalogueId=$catalogueId, childId=$targetCatalogueId -> $result")
                    result
                }
                else -> false
            }
        }
        
        // Any other non-empty field names a cost type
        if (condition.field.isNotEmpty() && 
            condition.field != "selections" && 
            condition.field != "forces" &&
            condition.field != "hidden") {
            // Every field string other than empty, "selections", "forces" and "hidden" is passed
            // on as a cost type id. An unrecognised field therefore becomes a cost comparison, not
            // a selection count.
            return evaluateCostCondition(condition, forceEntry, forceSelections, roster)
        }
        
        // Handle forces field conditions (force entry count)
        if (condition.field == "forces") {
            // Forces conditions count forces, not selections, so they return before any selection
            // list is built.
            return evaluateForcesCondition(condition, forceEntry, roster)
        }
        
        // Scope "roster", in any case, gathers the top-level selections of every roster force.
        // Every other scope, including "force", "parent", "ancestor" and null, uses
        // forceSelections as given.
        val selectionsToCheck = getSelectionsForScope(condition.scope, forceSelections, roster)
        ForcesLog.d("    [ConditionEvaluator] selectionsToCheck count for scope '${condition.scope}': ${selectionsToCheck?.size ?: 0}")
        
        val result = when (condition.type) {
            "atLeast" -> {
                val targetId = condition.childId
                // Non-integer text such as "1.5" or "" becomes 0. With a blank value, atLeast is
                // always true because any count is at least 0.
                val targetValue = condition.value.toIntOrNull() ?: 0
                // The count adds selection numbers, not distinct selections. Two matching
                // selections, one with number "3" and one with no number, give 3 + 1 = 4.
                val count = countSelectionsWithCategory(selectionsToCheck, targetId)
                val satisfied = count >= targetValue
                ForcesLog.d("    [ConditionEvaluator] atLeast check: count=$count >= targetValue=$targetValue (targetId=$targetId, scope=${condition.scope}) -> $satisfied")
                satisfied
            }
            
            "atMost" -> {
                val targetId = condition.childId
                val targetValue = condition.value.toIntOrNull() ?: 0
                val count = countSelectionsWithCategory(selectionsToCheck, targetId)
                val satisfied = count <= targetValue
                ForcesLog.d("    [ConditionEvaluator] atMost check: count=$count <= targetValue=$targetValue (targetId=$targetId, scope=${condition.scope}) -> $satisfied")
                satisfied
            }
            
            "equalTo" -> {
                val targetId = condition.childId
                val targetValue = condition.value.toIntOrNull() ?: 0
                val count = countSelectionsWithCategory(selectionsToCheck, targetId)
                val satisfied = count == targetValue
                ForcesLog.d("    [ConditionEvaluator] equalTo check: count=$count == targetValue=$targetValue (targetId=$targetId, scope=${condition.scope}) -> $satisfied")
                satisfied
            }
            
            "greaterThan" -> {
                val targetId = condition.childId
                val targetValue = condition.value.toIntOrNull() ?: 0
                val count = countSelectionsWithCategory(selectionsToCheck, targetId)
                val satisfied = count > targetValue
                ForcesLog.d("    [ConditionEvaluator] greaterThan check: count=$count > targetValue=$targetValue (targetId=$targetId, scope=${condition.scope}) -> $satisfied")
                satisfied
            }
            
            "lessThan" -> {
                val targetId = condition.childId
                val targetValue = condition.value.toIntOrNull() ?: 0
                val count = countSelectionsWithCategory(selectionsToCheck, targetId)
                val satisfied = count < targetValue
                ForcesLog.d("    [ConditionEvaluator] lessThan check: count=$count < targetValue=$targetValue (targetId=$targetId, scope=${condition.scope}) -> $satisfied")
                satisfied
            }
            
            "notInstanceOf" -> {
                val targetId = condition.childId
                // Check if the target is the current forceEntry (for force scope)
                if (condition.scope == "force" && forceEntry?.id == targetId) {
                    ForcesLog.d("    [ConditionEvaluator] notInstanceOf check: forceEntry.id=${forceEntry.id} == targetId=$targetId -> false (force matches)")
                    return false
                }
                // For ancestor scope with selections field, check against forceEntry
                if (condition.scope == "ancestor" && condition.field == "selections" && forceEntry?.id == targetId) {
                    ForcesLog.d("    [ConditionEvaluator] notInstanceOf check (ancestor+selections): forceEntry.id=${forceEntry.id} == targetId=$targetId -> false (force matches)")
                    return false
                }
                // Otherwise check if the selection has this category
                val count = countSelectionsWithCategory(selectionsToCheck, targetId)
                // Zero means neither the in-scope selections nor any of their descendants match
                // the id or carry the category.
                val satisfied = count == 0
                ForcesLog.d("    [ConditionEvaluator] notInstanceOf check: found $count selections with targetId=$targetId (scope=${condition.scope}) -> $satisfied")
                satisfied
            }
            
            "instanceOf" -> {
                // The force entry id is checked for scope "force", for "parent" with field
                // "selections", and for "ancestor" with field "selections". Any match returns true
                // at once; otherwise the check falls back to counting selections.
                val targetId = condition.childId
                // Check if the target is the current forceEntry (for force scope)
                if (condition.scope == "force" && forceEntry?.id == targetId) {
                    ForcesLog.d("    [ConditionEvaluator] instanceOf check: forceEntry.id=${forceEntry.id} == targetId=$targetId -> true")
                    return true
                }
                // For parent scope with selections field at ROOT level, check against forceEntry
                if (condition.scope == "parent" && condition.field == "selections" && forceEntry?.id == targetId) {
                    ForcesLog.d("    [ConditionEvaluator] instanceOf check (parent+selections at root): forceEntry.id=${forceEntry.id} == targetId=$targetId -> true")
                    return true
                }
                // For ancestor scope with selections field, check against forceEntry
                if (condition.scope == "ancestor" && condition.field == "selections" && forceEntry?.id == targetId) {
                    ForcesLog.d("    [ConditionEvaluator] instanceOf check (ancestor+selections): forceEntry.id=${forceEntry.id} == targetId=$targetId -> true")
                    return true
                }
                // Otherwise check if the selection has this category
                val count = countSelectionsWithCategory(selectionsToCheck, targetId)
                // A single match anywhere in the selection tree is enough.
                val satisfied = count > 0
                ForcesLog.d("    [ConditionEvaluator] instanceOf check: found $count selections with targetId=$targetId (scope=${condition.scope}) -> $satisfied")
                satisfied
            }
            
            else -> {
                // Types such as notEqualTo, which the cost and forces paths accept, reach here on
                // the selection path and yield false.
                ForcesLog.d("    [ConditionEvaluator] Unknown condition type: ${condition.type}")
                false
            }
        }
        
        ForcesLog.d("    [ConditionEvaluator] Result: $result")
        return result
    }
    
    /**
     * Only roster scope, in any case, counts forces; any other scope leaves the count at 0 and
     * compares against that. The value is parsed as a Double, so "1.0" works. Example: two roster
     * forces whose entryId contains the target id give 2, so atMost "1" is false.
     */
    private fun evaluateForcesCondition(
        condition: ConditionVO,
        forceEntry: ForceEntryVO?,
        roster: RosterVO?
    ): Boolean {
        val targetId = condition.childId
        val targetValue = condition.value.toDoubleOrNull() ?: 0.0
        
        // Use roster value - if not in roster, check forceEntry
        var forcesCount = 0
        if (condition.scope.equals("roster", ignoreCase = true)) {
            forcesCount = forcesCount(targetId, condition, roster?.forces)
        }
        
        // Fallback: if roster count is 0 but forceEntry matches, use 1
        if (condition.scope.equals("roster", ignoreCase = true) && forcesCount == 0 && forceEntry?.id == targetId) {
            // When the roster shows no match but the current force entry has the target id, that
            // entry counts as one force. The fallback applies only under roster scope.
            forcesCount = 1
        }
        
        // Now compare forcesCount (Int) with targetValue (Double)
        val forcesCountDouble = forcesCount.toDouble()
        
        // instanceOf and notInstanceOf look only at whether the count is non-zero and ignore the
        // value.
        return when (condition.type) {
            "equalTo" -> forcesCountDouble == targetValue
            "notEqualTo" -> forcesCountDouble != targetValue
            "atMost", "lessThanOrEqualTo" -> forcesCountDouble <= targetValue
            "atLeast", "greaterThanOrEqualTo" -> forcesCountDouble >= targetValue
            "greaterThan" -> forcesCountDouble > targetValue
            "lessThan" -> forcesCountDouble < targetValue
            "instanceOf" -> forcesCount > 0
            "notInstanceOf" -> forcesCount == 0
            else -> false
        }
    }
    
    /**
     * Roster scope adds the roster-wide total to the force entry's own total; every other scope
     * adds the given selections' total to it. Example: a roster total of 480 plus 20 on the entry
     * gives 500, and atMost "500" is true. equalTo uses exact Double equality.
     */
    private fun evaluateCostCondition(
        condition: ConditionVO,
        forceEntry: ForceEntryVO?,
        forceSelections: List<SelectionVO>?,
        roster: RosterVO?
    ): Boolean {
        val costTypeId = condition.field
        val targetValue = condition.value.toDoubleOrNull() ?: 0.0

        val totalCost = when (condition.scope.lowercase()) {
            "roster" ->
                CostFieldTotals.inRoster(roster, costTypeId) +
                    CostFieldTotals.onForceEntry(forceEntry, costTypeId)
            else ->
                CostFieldTotals.inSelections(forceSelections, costTypeId) +
                    CostFieldTotals.onForceEntry(forceEntry, costTypeId)
        }

        val result = when (condition.type) {
            "atLeast", "greaterThanOrEqualTo" -> totalCost >= targetValue
            "atMost", "lessThanOrEqualTo" -> totalCost <= targetValue
            "equalTo" -> totalCost == targetValue
            "notEqualTo" -> totalCost != targetValue
            "greaterThan" -> totalCost > targetValue
            "lessThan" -> totalCost < targetValue
            else -> false
        }

        ForcesLog.d("  [ConditionEvaluator] Cost condition: type=${condition.type}, costType=$costTypeId, scope=${condition.scope}, total=$totalCost, threshold=$targetValue -> $result")
        return result
    }
    
    /**
     * A null roster or null forces list yields null, which the counter treats as 0. Forces with
     * null selections contribute nothing.
     */
    private fun getSelectionsForScope(
        scope: String?,
        forceSelections: List<SelectionVO>?,
        roster: RosterVO?
    ): List<SelectionVO>? {
        return when (scope?.lowercase()) {
            "roster" -> {
                roster?.forces?.flatMap { it.selections ?: emptyList() }
            }
            else -> forceSelections
        }
    }
    
    /**
     * A null selection list or null category id counts as 0 without any traversal.
     */
    private fun countSelectionsWithCategory(selections: List<SelectionVO>?, categoryId: String?): Int {
        if (selections == null || categoryId == null) return 0
        
        var count = 0
        for (selection in selections) {
            count += countSelectionsRecursive(selection, categoryId)
        }
        return count
    }

    /**
     * A force matches when its entryId contains the target id as a substring. Nested forces are
     * walked only when includeChildForces is exactly "true", and the same condition is passed down
     * each level.
     */
    private fun forcesCount(targetId: String,condition: ConditionVO,selections: List<ForceVO>?): Int =
        selections.orEmpty().sumOf { force ->
            (if (force.entryId.contains(targetId)) 1 else 0) +
                if (condition.includeChildForces == "true") forcesCount(targetId,condition,force.forces) else 0
        }
    
    /**
     * A selection matches on id equality, on entryId equality or containment, or when any of its
     * categories has the id as entryId or id. A match adds its number, or 1 when number is null or
     * not an integer. Children are visited whether or not the parent matched. A matching parent
     * with number "1" and a matching child with number "5" give 6.
     */
    private fun countSelectionsRecursive(selection: SelectionVO, categoryId: String): Int {
        var count = 0
        
        val matchesId = selection.id == categoryId || selection.entryId == categoryId || selection.entryId.contains(categoryId)
        val matchesCategory = selection.categories?.any { cat ->
            cat.entryId == categoryId || cat.id == categoryId
        } ?: false
        
        if (matchesId || matchesCategory) {
            count += selection.number?.toIntOrNull() ?: 1
        }
        
        selection.selections?.forEach { childSelection ->
            count += countSelectionsRecursive(childSelection, categoryId)
        }
        
        return count
    }
    
    /**
     * Works on one selection, not on a force or roster. Only field "selections" is handled; any
     * other field returns false, and the scope is not read. The value goes through Double to Int,
     * so "2.9" becomes 2 and unparsable text becomes 0.
     */
    fun evaluateCondition(
        condition: ConditionVO,
        selection: SelectionVO,
        selectionEntry: SelectionEntryVO
    ): Boolean {
        when (condition.type) {
            "always" -> return true
            "never" -> return false
            else -> {}
        }
        
        if (condition.field == "selections") {
            val childId = condition.childId
            val count = countChildSelections(selection, childId)
            
            return when (condition.type) {
                "equalTo" -> count == (condition.value.toDoubleOrNull()?.toInt() ?: 0)
                "atMost" -> count <= (condition.value.toDoubleOrNull()?.toInt() ?: 0)
                "atLeast" -> count >= (condition.value.toDoubleOrNull()?.toInt() ?: 0)
                "greaterThan" -> count > (condition.value.toDoubleOrNull()?.toInt() ?: 0)
                "lessThan" -> count < (condition.value.toDoubleOrNull()?.toInt() ?: 0)
                else -> false
            }
        }
        
        return false
    }
    
    /**
     * Looks only at direct children, with no recursion.
     */
    private fun countChildSelections(selection: SelectionVO, childId: String): Int {
        val childSelections = selection.selections
        
        // Special case: "model" refers to type="model" entries, not entry IDs
        if (childId == "model") {
            // For "model", the numbers of children whose type is "model" are summed, with a
            // missing or non-integer number counting as 1. Children numbered "4", null and "2"
            // give 7.
            return childSelections?.sumOf { child ->
                if (child.type == "model") {
                    child.number?.toIntOrNull() ?: 1
                } else {
                    0
                }
            } ?: 0
        }
        
        // General case: match by entry ID or selection ID
        return childSelections?.count { child ->
            child.entryId.contains(childId) || child.id == childId
        } ?: 0
    }
    
    /**
     * Nested conditionGroups are consulted by "and", "or" and "count". For "not" they are not
     * evaluated. An unknown group type is false.
     */
    fun evaluateConditionGroup(
        conditionGroup: ConditionGroupVO,
        forceEntry: ForceEntryVO?,
        forceSelections: List<SelectionVO>? = null,
        roster: RosterVO? = null,
        catalogueId: String? = null
    ): Boolean {
        // A group without direct conditions or nested groups always passes
        val conditions = conditionGroup.conditions.orEmpty()
        val nestedGroups = conditionGroup.conditionGroups.orEmpty()
        if (conditions.isEmpty() && nestedGroups.isEmpty()) return true

        // and, or and not fall through to the final return true when they pass, while count
        // returns its own result. For not, a group with nested groups but no direct conditions
        // passes.
        when (conditionGroup.type) {
            "and" -> {
                // Direct conditions run before nested groups, and && skips the groups once any
                // condition fails. any in the or branch stops at the first success in the same
                // way.
                val allConditionsMet = conditions.all { condition ->
                    evaluateCondition(condition, forceEntry, forceSelections, roster, catalogueId)
                } && nestedGroups.all { nestedGroup ->
                    evaluateConditionGroup(nestedGroup, forceEntry, forceSelections, roster, catalogueId)
                }
                if (!allConditionsMet) return false
            }
            
            "or" -> {
                val anyConditionMet = conditions.any { condition ->
                    evaluateCondition(condition, forceEntry, forceSelections, roster, catalogueId)
                } || nestedGroups.any { nestedGroup ->
                    evaluateConditionGroup(nestedGroup, forceEntry, forceSelections, roster, catalogueId)
                }
                if (!anyConditionMet) return false
            }
            
            "not" -> {
                val anyConditionMet = conditions.any { condition ->
                    evaluateCondition(condition, forceEntry, forceSelections, roster, catalogueId)
                }
                if (anyConditionMet) return false
            }
            
            "count" -> {
                // A missing or non-integer min means 1, and min "0" always passes. Example: with
                // min "2", one met condition plus one met nested group gives 2 >= 2, so true.
                val minCount = conditionGroup.min?.toIntOrNull() ?: 1
                val metConditions = conditions.count { condition ->
                    evaluateCondition(condition, forceEntry, forceSelections, roster, catalogueId)
                }
                val metNestedGroups = conditionGroup.conditionGroups?.count { nestedGroup ->
                    evaluateConditionGroup(nestedGroup, forceEntry, forceSelections, roster, catalogueId)
                } ?: 0
                
                return (metConditions + metNestedGroups) >= minCount
            }
            
            else -> return false
        }
        
        return true
    }
    
    /**
     * All three kinds of gate must pass together: local condition groups, direct conditions and
     * condition groups. A modifier whose three lists are all null or empty always applies.
     */
    fun shouldApplyModifier(
        modifier: ModifierVO,
        forceEntry: ForceEntryVO?,
        forceSelections: List<SelectionVO>? = null,
        roster: RosterVO? = null,
        catalogueId: String? = null
    ): Boolean {
        ForcesLog.d("  [ConditionEvaluator] shouldApplyModifier: type=${modifier.type}, field=${modifier.field}, value=${modifier.value}")
        ForcesLog.d("  [ConditionEvaluator] forceEntry: ${forceEntry?.name} (ID: ${forceEntry?.id})")
        ForcesLog.d("  [ConditionEvaluator] forceSelections count: ${forceSelections?.size ?: 0}")
        ForcesLog.d("  [ConditionEvaluator] roster forces count: ${roster?.forces?.size ?: 0}")
        
        val hasConditions = !modifier.conditions.isNullOrEmpty()
        val hasConditionGroups = !modifier.conditionGroups.isNullOrEmpty()
        val hasLocalConditionGroups = !modifier.localConditionGroups.isNullOrEmpty()
        ForcesLog.d("  [ConditionEvaluator] hasConditions=$hasConditions, hasConditionGroups=$hasConditionGroups, hasLocalConditionGroups=$hasLocalConditionGroups")

        if (!hasConditions && !hasConditionGroups && !hasLocalConditionGroups) {
            ForcesLog.d("  [ConditionEvaluator] No conditions - unconditional modifier, returning true")
            return true
        }

        // Every local condition group must match the selections of its scope
        if (hasLocalConditionGroups) {
            // Each local group chooses its candidates by scope. "force" uses forceSelections, with
            // descendants only when includeChildSelections is exactly "true". "roster" uses roster
            // selections, where includeChildForces also applies. Any other scope gives null, which
            // fails the group and therefore the modifier.
            val allLocalGroupsPass = modifier.localConditionGroups?.all { group ->
                val includeNested = group.includeChildSelections == "true"
                val includeForces = group.includeChildForces == "true"
                val candidates = when (group.scope.lowercase()) {
                    "force" -> LocalConditionGroupSelections.withDescendants(forceSelections, includeNested)
                    "roster" -> LocalConditionGroupSelections.inRoster(roster, includeNested, includeForces)
                    else -> null
                }
                candidates != null && LocalConditionGroupSelections.matches(group, candidates)
            } ?: true
            ForcesLog.d("  [ConditionEvaluator] Direct local condition groups pass: $allLocalGroupsPass")
            if (!allLocalGroupsPass) return false
        }

        if (hasConditions) {
            ForcesLog.d("  [ConditionEvaluator] Evaluating ${modifier.conditions?.size} direct conditions...")
            // This loop only logs the conditions; evaluation happens below.
            modifier.conditions?.forEachIndexed { index, condition ->
                ForcesLog.d("  [ConditionEvaluator] Condition[$index]: type=${condition.type}, scope=${condition.scope}, childId=${condition.childId}, field=${condition.field}")
            }
            
            // Every direct condition must hold in the same force, roster and catalogue context.
            // all stops at the first false, so later conditions are not evaluated or logged.
            val directConditionsMet = modifier.conditions?.all { condition ->
                evaluateCondition(condition, forceEntry, forceSelections, roster, catalogueId)
            } ?: true
            
            ForcesLog.d("  [ConditionEvaluator] All conditions pass: $directConditionsMet")
            if (!directConditionsMet) {
                ForcesLog.d("  [ConditionEvaluator] Returning false - conditions not met")
                return false
            }
        }
        
        if (hasConditionGroups) {
            ForcesLog.d("  [ConditionEvaluator] Evaluating ${modifier.conditionGroups?.size} condition groups...")
            // Each top-level group is evaluated recursively through evaluateConditionGroup, and
            // all of them must pass.
            val allGroupsMet = modifier.conditionGroups?.all { conditionGroup ->
                evaluateConditionGroup(conditionGroup, forceEntry, forceSelections, roster, catalogueId)
            } ?: true
            
            ForcesLog.d("  [ConditionEvaluator] All groups pass: $allGroupsMet")
            if (!allGroupsMet) {
                ForcesLog.d("  [ConditionEvaluator] Returning false - condition groups not met")
                return false
            }
        }
        
        ForcesLog.d("  [ConditionEvaluator] All conditions passed, returning true")
        return true
    }
}
