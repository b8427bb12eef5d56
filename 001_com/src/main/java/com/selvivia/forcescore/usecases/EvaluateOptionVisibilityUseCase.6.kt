package com.selvivia.forcescore.usecases

import com.selvivia.bsparse.vo.ConditionGroupVO
import com.selvivia.bsparse.vo.ConditionVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.LocalConditionGroupVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.modifiers.LocalConditionGroupSelections

/**
 * Use case for evaluating whether an option should be visible based on conditions and modifiers.
 *
 * This evaluates "hidden" modifiers and conditionGroups to determine if an option should appear
 * based on the current roster state and what other selections have been made.
 */
class EvaluateOptionVisibilityUseCase(
    private val scopeContextBuilder: ScopeContextBuilder = ScopeContextBuilder()
) {
    companion object {
        /**
         * Option names whose condition evaluation is written to the debug log. The set does not
         * affect any result.
         */
        private val DEBUG_OPTIONS = setOf(
            "Wargear Choice", "Wargear", "Drukhari", "Detachment", "Hellions",
            "Venom Cannon", "Character Detachment", "Brutekin"
        )
    }

    private fun shouldDebugOption(optionName: String): Boolean = optionName in DEBUG_OPTIONS

    /**
     * Result of condition evaluation with context for "show incompatible" mode.
     *
     * @property isSatisfied Whether all conditions were satisfied
     * @property shouldBeDimmed Whether the item should be shown but dimmed (conditions failed but show mode enabled)
     */
    data class ConditionEvaluationResult(
        val isSatisfied: Boolean,
        val shouldBeDimmed: Boolean
    )

    /**
     * Evaluate showConditionGroups for visibility of a child option or category.
     *
     * Returns false if the option should be hidden. Empty showConditionGroups = always show.
     */
    fun evaluateShowConditionGroups(
        showConditionGroups: List<ConditionGroupVO>?,
        rosterContext: RosterVO?,
        optionName: String
    ): Boolean {
        /**
         * Null or empty means visible. Otherwise every group must pass.
         */
        if (showConditionGroups.isNullOrEmpty()) return true
        /**
         * parentSelection is not passed here, so these groups are never unit-scoped.
         */
        return showConditionGroups.all { group ->
            evaluateConditionGroup(group, rosterContext, optionName)
        }
    }

    /**
     * Evaluate conditionGroups and return both the result and whether to show dimmed.
     *
     * This is used by the UI to decide whether to hide the item entirely
     * or show it with the dimmed "incompatible" styling.
     *
     * @param conditionGroups The conditionGroups to evaluate
     * @param rosterContext The current roster context
     * @param optionName The option name (for debugging)
     * @param showIneligibleAsDimmed Whether "show incompatible" mode is enabled
     * @param parentSelection Optional parent selection for scoped conditions (e.g., unit counts)
     * @return ConditionEvaluationResult with isSatisfied and shouldBeDimmed flags
     */
    fun evaluateConditionGroupsWithDimmed(
        conditionGroups: List<ConditionGroupVO>?,
        rosterContext: RosterVO?,
        optionName: String,
        showIneligibleAsDimmed: Boolean,
        parentSelection: SelectionVO? = null
    ): ConditionEvaluationResult {
        // With no groups the option is visible and not dimmed.
        if (conditionGroups.isNullOrEmpty()) {
            return ConditionEvaluationResult(true, false)
        }

        // `all` stops at the first failing group, so later groups are neither evaluated nor
        // logged.
        val isSatisfied = conditionGroups.all { group ->
            evaluateConditionGroup(group, rosterContext, optionName, parentSelection)
        }

        // Only a failed evaluation can be dimmed. A satisfied option is never dimmed, whatever the
        // mode.
        return ConditionEvaluationResult(
            isSatisfied = isSatisfied,
            shouldBeDimmed = !isSatisfied && showIneligibleAsDimmed
        )
    }

    // ========== Private Helpers ==========

    /**
     * Build the evaluation context for count conditions.
     * Returns either unit-scoped context (if parentSelection has categories) or roster-wide context.
     */
    private fun buildContextForCountCondition(
        rosterContext: RosterVO?,
        parentSelection: SelectionVO?,
        containingForce: ForceVO?
    ): ScopeContext? {
        // Check if parentSelection is a unit (has categories)
        val parentCategoryIds = parentSelection?.categories?.mapNotNull { it.id } ?: emptyList()
        val hasParentCategories = parentCategoryIds.isNotEmpty()

        // If scoped to a unit, return unit-scoped context
        if (hasParentCategories) {
            // parentSelection is non-null here because categories were read from it above.
            val unitContext = scopeContextBuilder.buildUnitScopeContext(parentSelection!!, containingForce)
            // Log unit context for Drukhari prefixless condition groups (requires > 1)
            // This helps debug when keywords aren't properly linked
            if (parentCategoryIds.isNotEmpty() && parentCategoryIds.size <= 5 && unitContext.keywordCounts["Drukhari"] != null) {
                ForcesLog.d("        UNIT_CTX: '${parentSelection.name}' Drukhari=${unitContext.keywordCounts["Drukhari"]}")
            }
            return unitContext
        }

        // Return null to signal that roster-wide context should be used
        return null
    }

    /**
     * Counts selections (including nested ones) whose id or entry id matches the target id.
     */
    private fun countSelectionsRecursively(selections: List<SelectionVO>?, targetId: String): Int {
        if (selections == null) return 0
        var count = 0
        // A selection counts once even if several match rules hit. Its children are searched
        // whether or not it matched. Target "b" matches entryId "b", "x::b" and also "xb", because
        // of endsWith.
        selections.forEach { selection ->
            val matches = selection.entryId == targetId ||
                selection.id == targetId ||
                selection.entryId.endsWith(targetId) ||
                selection.entryId.contains("::$targetId")
            if (matches) count++
            count += countSelectionsRecursively(selection.selections, targetId)
        }
        return count
    }

    /**
     * Counts selections (including nested ones) that match the target id directly
     * or carry a category with that id.
     */
    private fun countSelectionsByIdOrCategory(selections: List<SelectionVO>?, targetId: String): Int {
        if (selections == null) return 0
        var count = 0
        selections.forEach { selection ->
            val matchesId = selection.entryId == targetId ||
                selection.id == targetId ||
                selection.entryId.endsWith(targetId) ||
                selection.entryId.contains("::$targetId")
            // Categories match on either id or entryId. A selection matching by id and by category
            // still adds only 1.
            val matchesCategory = selection.categories?.any { cat ->
                cat.id == targetId || cat.entryId == targetId
            } ?: false
            if (matchesId || matchesCategory) count++
            count += countSelectionsByIdOrCategory(selection.selections, targetId)
        }
        return count
    }

    /**
     * Evaluate a single ConditionGroupVO against the roster context.
     *
     * @param parentSelection Optional parent selection for scoped conditions (e.g., unit counts)
     */
    private fun evaluateConditionGroup(
        group: ConditionGroupVO,
        rosterContext: RosterVO?,
        optionName: String,
        parentSelection: SelectionVO? = null,
        containingForce: ForceVO? = null
    ): Boolean {
        // "General" and "Warlord" are always logged, whether or not they are in DEBUG_OPTIONS.
        val isGeneralOverride = optionName == "General" || optionName == "Warlord"
        if (shouldDebugOption(optionName) || isGeneralOverride) {
            ForcesLog.d("        Evaluating condition group: type='${group.type}', " +
                "conditions=${group.conditions?.size ?: 0}, nested=${group.conditionGroups?.size ?: 0}, local=${group.localConditionGroups?.size ?: 0}")
        }

        // Collect all conditions to evaluate
        val conditions = group.conditions?.toList() ?: emptyList()
        val nestedGroups = group.conditionGroups?.toList() ?: emptyList()
        val localGroups = group.localConditionGroups?.toList() ?: emptyList()

        // If no conditions at all, default to true (no restrictions)
        if (conditions.isEmpty() && nestedGroups.isEmpty() && localGroups.isEmpty()) {
            return true
        }

        // Evaluate based on type
        return when (group.type) {
            "and" -> {
                // ALL conditions must be satisfied
                val directCheck = conditions.all { condition ->
                    val result = evaluateCondition(condition, rosterContext, optionName, parentSelection, containingForce)
                    if (shouldDebugOption(optionName) || isGeneralOverride) {
                        ForcesLog.d("          AND condition: ${condition.type} on ${condition.field} = $result")
                    }
                    result
                }

                val nestedCheck = nestedGroups.all { nestedGroup ->
                    val result = evaluateConditionGroup(nestedGroup, rosterContext, optionName, parentSelection, containingForce)
                    if (shouldDebugOption(optionName) || isGeneralOverride) {
                        ForcesLog.d("          AND nested group: result = $result")
                    }
                    result
                }

                // Local groups get the containing force but not parentSelection; their scope comes
                // from the group's own scope attribute instead.
                val localCheck = localGroups.all { localGroup ->
                    val result = evaluateLocalConditionGroup(localGroup, rosterContext, optionName, containingForce)
                    if (shouldDebugOption(optionName) || isGeneralOverride) {
                        ForcesLog.d("          AND local group: result = $result")
                    }
                    result
                }

                // All three lists are evaluated before combining, so every part of an AND group is
                // logged even after one part has already failed. Each `all` still stops at its own
                // first false.
                val andResult = directCheck && nestedCheck && localCheck
                if (shouldDebugOption(optionName) || isGeneralOverride) {
                    ForcesLog.d("        AND group result: $andResult (direct=$directCheck, nested=$nestedCheck, local=$localCheck)")
                }
                andResult
            }
            "or" -> {
                // ANY condition must be satisfied
                val directCheck = conditions.any { condition ->
                    val result = evaluateCondition(condition, rosterContext, optionName, parentSelection, containingForce)
                    if (shouldDebugOption(optionName) || isGeneralOverride) {
                        ForcesLog.d("          OR condition: ${condition.type} on ${condition.field} = $result")
                    }
                    result
                }

                // Nested groups run only when no direct condition matched. When skipped they
                // report false, so the debug line shows nested=false even though they were never
                // evaluated; the OR result is unaffected.
                val nestedCheck = if (!directCheck) {
                    nestedGroups.any { nestedGroup ->
                        val result = evaluateConditionGroup(nestedGroup, rosterContext, optionName, parentSelection, containingForce)
                        if (shouldDebugOption(optionName) || isGeneralOverride) {
                            ForcesLog.d("          OR nested group: result = $result")
                        }
                        result
                    }
                } else {
                    false
                }

                // Local groups run only after both direct conditions and nested groups failed,
                // with the same false-when-skipped reporting.
                val localCheck = if (!directCheck && !nestedCheck) {
                    localGroups.any { localGroup ->
                        val result = evaluateLocalConditionGroup(localGroup, rosterContext, optionName, containingForce)
                        if (shouldDebugOption(optionName) || isGeneralOverride) {
                            ForcesLog.d("          OR local group: result = $result")
                        }
                        result
                    }
                } else {
                    false
                }

                val orResult = directCheck || nestedCheck || localCheck
                if (shouldDebugOption(optionName) || isGeneralOverride) {
                    ForcesLog.d("        OR group result: $orResult (direct=$directCheck, nested=$nestedCheck, local=$localCheck)")
                }
                orResult
            }
            else -> {
                // Unknown group type - returns false
                if (shouldDebugOption(optionName)) ForcesLog.d("        Unknown condition group type: ${group.type}, returning false")
                // An unknown group type hides the option. In contrast, unknown local group types
                // and unsupported local condition types pass.
                false
            }
        }
    }

    /**
     * Evaluate a LocalConditionGroupVO.
     *
     * LocalConditionGroups differ from ConditionGroups:
     * - They have a `scope` attribute ("roster", "force") defining where to look
     * - They have a `type` attribute ("lessThan", "equalTo", etc.) and `value` to count matches
     * - They wrap `conditions` that each specific selection must match
     * - Example: "At least 1 selection in force must have category XXX"
     *
     * @param localGroup The LocalConditionGroupVO to evaluate
     * @param rosterContext The current roster context
     * @param optionName The option name (for debugging)
     * @param containingForce The force that contains the option (for force-scoped evaluation)
     */
    private fun evaluateLocalConditionGroup(
        localGroup: LocalConditionGroupVO,
        rosterContext: RosterVO?,
        optionName: String,
        containingForce: ForceVO?
    ): Boolean {
        // A null conditions list leaves nothing to match, so the group passes. An empty list is
        // different: `all` is true for every selection, so matchCount becomes the number of
        // selections in scope.
        val conditions = localGroup.conditions ?: return true
        // A value that does not parse becomes 0.0. "atLeast" then always passes and "lessThan"
        // always fails, since a count is never negative.
        val value = localGroup.value.toDoubleOrNull() ?: 0.0
        val isGeneralOverride = optionName == "General" || optionName == "Warlord"

        if (isGeneralOverride) {
            ForcesLog.d("[GENERAL-DEBUG]         evaluateLocalConditionGroup called")
            ForcesLog.d("[GENERAL-DEBUG]           type=${localGroup.type}, value=$value, scope=${localGroup.scope}")
            ForcesLog.d("[GENERAL-DEBUG]           innerConditions count: ${conditions.size}")
        }

        // Get the selections to check based on scope
        val selectionsToCheck = when (localGroup.scope.lowercase()) {
            "force" -> {
                // Get all selections in the containing force
                LocalConditionGroupSelections.inForce(
                    containingForce = containingForce,
                    includeChildSelections = localGroup.includeChildSelections == "true",
                    includeChildForces = localGroup.includeChildForces == "true",
                )
            }
            "roster" -> {
                // Get all selections in the entire roster
                val allSelections = mutableListOf<SelectionVO>()
                // A null roster or null forces list yields no selections, so matchCount is 0.
                rosterContext?.forces?.forEach { force ->
                    collectAllSelectionsRecursive(force, allSelections,
                        includeChildSelections = localGroup.includeChildSelections == "true",
                        includeChildForces = localGroup.includeChildForces == "true")
                }
                allSelections
            }
            else -> emptyList()
        }

        if (isGeneralOverride) {
            ForcesLog.d("[GENERAL-DEBUG]           selections to check: ${selectionsToCheck.size}")
        }

        // Count how many selections match ALL inner conditions
        val matchCount = selectionsToCheck.count { selection ->
            val matches = conditions.all { condition ->
                evaluateLocalCondition(condition, selection, optionName)
            }
            if (isGeneralOverride && matches) {
                ForcesLog.d("[GENERAL-DEBUG]             - ${selection.name} matches all inner conditions")
            }
            matches
        }
        // Counts are compared as Double so they match the parsed value. For example, type
        // "lessThan", value "2" and one matching selection gives 1.0 < 2.0, which is true.
        val actual = matchCount.toDouble()

        // Apply the count comparison
        val result = when (localGroup.type.lowercase()) {
            "atleast", "greaterthanorequalto" -> actual >= value
            "greaterthan" -> actual > value
            "atmost", "lessthanorequalto" -> actual <= value
            "lessthan" -> actual < value
            "equalto" -> actual == value
            "notequalto" -> actual != value
            else -> {
                if (isGeneralOverride) {
                    ForcesLog.d("[GENERAL-DEBUG]           Unknown localConditionGroup type: ${localGroup.type}, returning true")
                }
                // An unrecognised comparison type never restricts the option.
                true
            }
        }

        if (isGeneralOverride) {
            ForcesLog.d("[GENERAL-DEBUG]           matchCount=$matchCount, expectedValue=$value, result=$result")
        }

        return result
    }

    /**
     * Recursively collects all selections from a force and its nested forces.
     */
    private fun collectAllSelectionsRecursive(
        force: ForceVO,
        collector: MutableList<SelectionVO>,
        includeChildSelections: Boolean,
        includeChildForces: Boolean
    ) {
        // Add direct selections
        force.selections?.forEach { selection ->
            collector.add(selection)
            // Optionally add child selections
            if (includeChildSelections) {
                // Each child is added after its parent, depth-first. Order does not matter here
                // because only the count is used.
                collectChildSelectionsRecursive(selection, collector)
            }
        }
        // Add selections from child forces if requested
        if (includeChildForces) {
            // Child forces are walked only when includeChildForces is set. The same flags apply at
            // every level.
            force.forces?.forEach { childForce ->
                collectAllSelectionsRecursive(childForce, collector, includeChildSelections, includeChildForces)
            }
        }
    }

    /**
     * Recursively collects child selections UNDER a parent selection.
     *
     * This adds the parent's children to the collector but does NOT add the parent itself,
     * since the parent should already be added by the caller.
     */
    private fun collectChildSelectionsRecursive(
        selection: SelectionVO,
        collector: MutableList<SelectionVO>
    ) {
        selection.selections?.forEach { child ->
            collector.add(child)
            // Walks to every depth, so grandchildren are included as well as direct children.
            collectChildSelectionsRecursive(child, collector)
        }
    }

    /**
     * Evaluate a condition against a specific selection (for LocalConditionGroup).
     *
     * This evaluates whether a single selection matches the condition,
     * focusing on instanceOf/notInstanceOf conditions.
     *
     * @param condition The condition to evaluate
     * @param selection The selection to check against
     * @param optionName The option name (for debugging)
     */
    private fun evaluateLocalCondition(
        condition: ConditionVO,
        selection: SelectionVO,
        optionName: String
    ): Boolean {
        val isGeneralOverride = optionName == "General" || optionName == "Warlord"

        // The type is lowercased, so "instanceOf" and "notInstanceOf" both match. Every other type
        // passes, so it never narrows the match count.
        val result = when (condition.type.lowercase()) {
            "instanceof" -> {
                // Selection must be instance of the specified entry/group/category
                selectionMatchesId(selection, condition.childId, optionName)
            }
            "notinstanceof" -> {
                // Selection must NOT be instance of the specified entry/group/category
                !selectionMatchesId(selection, condition.childId, optionName)
            }
            else -> {
                // For other condition types, assume true
                if (isGeneralOverride) {
                    ForcesLog.d("[GENERAL-DEBUG]           Unsupported local condition type: ${condition.type}")
                }
                true
            }
        }

        if (isGeneralOverride) {
            ForcesLog.d("[GENERAL-DEBUG]             Local condition: ${condition.type} childId=${condition.childId} on ${selection.name} = $result")
        }

        return result
    }
}
