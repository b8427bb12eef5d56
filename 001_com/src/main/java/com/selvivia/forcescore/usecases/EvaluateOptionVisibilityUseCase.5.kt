package com.selvivia.forcescore.usecases

import com.selvivia.bsparse.vo.ConditionVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog

/**
 * Decides whether an option's conditions hold against a roster. Each evaluator returns false for
 * an unrecognised condition type and treats a null roster as containing nothing.
 */
class EvaluateOptionVisibilityUseCase {

    /**
     * Evaluate a force-based condition.
     *
     * Force conditions check the number of matching forces in the roster context.
     */
    private fun evaluateForceCondition(
        condition: ConditionVO,
        rosterContext: RosterVO?,
        optionName: String
    ): Boolean {
        val requiredForceId = condition.childId

        if (shouldDebugOption(optionName)) {
            ForcesLog.d("        Force condition: type='${condition.type}', childId='$requiredForceId', value='${condition.value}'")
        }

        // An empty or null childId makes every condition type fail before the roster is read,
        // including notInstanceOf, which would otherwise pass on an empty roster.
        if (requiredForceId.isNullOrEmpty()) {
            if (shouldDebugOption(optionName)) {
                ForcesLog.d("        Force ID is empty, returning false")
            }
            return false
        }

        // Count how many forces match the target ID
        val forceCount = rosterContext?.forces?.count { force ->
            force.entryId == requiredForceId ||
            force.catalogueId == requiredForceId
        } ?: 0

        if (shouldDebugOption(optionName)) {
            ForcesLog.d("        Force '$requiredForceId' count in roster: $forceCount")
        }

        // A force counts once even if both its entryId and catalogueId match childId. With no
        // roster, or a roster without forces, the count is 0, so notInstanceOf passes and
        // instanceOf fails. Only the listed types are handled here; any other type, including
        // atMost, falls to else and returns false.
        return when (condition.type) {
            "equalTo" -> {
                // The threshold is parsed as a Double and truncated toward zero, so "2.0" gives 2
                // and "1.9" gives 1. A null or non-numeric value gives 0, which makes equalTo a
                // test for no matching forces. For example, value "3.0" with 2 matching forces
                // makes equalTo and atLeast false and lessThan true.
                val requiredCount = condition.value?.toDoubleOrNull()?.toInt() ?: 0
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("        Type=equalTo, requiredCount=$requiredCount, count=$forceCount")
                    ForcesLog.d("        Condition met: ${forceCount == requiredCount}")
                }
                forceCount == requiredCount
            }
            "atLeast" -> {
                val requiredCount = condition.value?.toDoubleOrNull()?.toInt() ?: 0
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("        Type=atLeast, requiredCount=$requiredCount, count=$forceCount")
                    ForcesLog.d("        Condition met: ${forceCount >= requiredCount}")
                }
                forceCount >= requiredCount
            }
            "notInstanceOf" -> {
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("        Type=notInstanceOf, forceCount=$forceCount")
                    ForcesLog.d("        Condition met: ${forceCount == 0}")
                }
                // This log fires whenever the name contains the text, ignoring case and regardless
                // of shouldDebugOption. It does not affect the returned value.
                if (optionName.contains("Guiding Fate", ignoreCase = true)) {
                    ForcesLog.d("        [GUIDING-FATE-DEBUG] notInstanceOf check: forceCount=$forceCount, returning ${forceCount == 0}")
                }
                forceCount == 0
            }
            "instanceOf" -> {
                // Force is present in roster
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("        Type=instanceOf, forceCount=$forceCount")
                    ForcesLog.d("        Condition met: ${forceCount > 0}")
                }
                if (optionName.contains("Guiding Fate", ignoreCase = true)) {
                    ForcesLog.d("        [GUIDING-FATE-DEBUG] instanceOf check: forceCount=$forceCount, returning ${forceCount > 0}")
                }
                forceCount > 0
            }
            "greaterThan" -> {
                val requiredCount = condition.value?.toDoubleOrNull()?.toInt() ?: 0
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("        Type=greaterThan, threshold=$requiredCount, count=$forceCount")
                    ForcesLog.d("        Condition met: ${forceCount > requiredCount}")
                }
                forceCount > requiredCount
            }
            "lessThan" -> {
                val requiredCount = condition.value?.toDoubleOrNull()?.toInt() ?: 0
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("        Type=lessThan, threshold=$requiredCount, count=$forceCount")
                    ForcesLog.d("        Condition met: ${forceCount < requiredCount}")
                }
                forceCount < requiredCount
            }
            else -> {
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("        Unknown force condition type: ${condition.type}, returning false")
                }
                false
            }
        }
    }

    /**
     * Evaluate a selection-based condition.
     *
     * Selection conditions check the number of selections of a specific type
     * in the roster context.
     */
    private fun evaluateSelectionCondition(
        condition: ConditionVO,
        rosterContext: RosterVO?,
        optionName: String
    ): Boolean {
        // childId is the ID being looked for. It may name a force type or a selection, which is
        // why the instanceOf types check forces before selections.
        val targetId = condition.childId

        if (shouldDebugOption(optionName)) {
            ForcesLog.d("        Checking for selection '$targetId' in force")
            ForcesLog.d("        Condition type: ${condition.type}")
            ForcesLog.d("        Roster has ${rosterContext?.forces?.size ?: 0} forces")
        }

        // Unlike the force and roster-selection evaluators, this one does not test childId for
        // empty. It is passed as-is to the helpers. The count-based types sum per-force counts, so
        // a null roster gives a total of 0.
        return when (condition.type) {
            "equalTo" -> {
                // Count selections with the target ID (recursively, includes subselections)
                var selectionCount = 0
                // Per-force counts are added together, so the same ID chosen in two forces
                // contributes from both.
                rosterContext?.forces?.forEach { force ->
                    selectionCount += countSelectionsRecursively(force.selections, targetId)
                }

                val requiredCount = condition.value?.toDoubleOrNull()?.toInt() ?: 0
                val result = selectionCount == requiredCount

                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("        Type=equalTo, requiredCount=$requiredCount, selectionCount=$selectionCount")
                    ForcesLog.d("        Condition met: $result")
                }

                result
            }
            "atMost" -> {
                // Count selections with the target ID (recursively, includes subselections)
                var selectionCount = 0
                rosterContext?.forces?.forEach { force ->
                    selectionCount += countSelectionsRecursively(force.selections, targetId)
                }

                val maxCount = condition.value?.toDoubleOrNull()?.toInt() ?: 0
                val result = selectionCount <= maxCount

                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("        Type=atMost, maxCount=$maxCount, selectionCount=$selectionCount")
                    ForcesLog.d("        Condition met: $result")
                }

                result
            }
            "atLeast" -> {
                // Count selections with the target ID (recursively, includes subselections)
                var selectionCount = 0
                rosterContext?.forces?.forEach { force ->
                    selectionCount += countSelectionsRecursively(force.selections, targetId)
                }

                val requiredCount = condition.value?.toDoubleOrNull()?.toInt() ?: 0
                val result = selectionCount >= requiredCount

                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("        Type=atLeast, requiredCount=$requiredCount, selectionCount=$selectionCount")
                    ForcesLog.d("        Condition met: $result")
                }

                result
            }
            "notInstanceOf" -> {
                // This name match is case-sensitive, unlike the one in the force evaluator. The
                // logging runs regardless of shouldDebugOption and does not change the result.
                if (optionName.contains("Guiding Fate")) {
                    ForcesLog.d("        [GUIDING-FATE-DEBUG] Checking notInstanceOf condition")
                    ForcesLog.d("          targetId = $targetId")
                    ForcesLog.d("          roster forces count = ${rosterContext?.forces?.size}")
                    rosterContext?.forces?.forEach { force ->
                        ForcesLog.d("          force: catalogueId=${force.catalogueId}, entryId=${force.entryId}")
                    }
                }

                // Check whether the target is a force type present in the roster
                val isForceType = forceTypeMatchesAnywhere(rosterContext, targetId)

                // The force-type check is decisive and runs first. When a force matches, the
                // selection lookup is skipped, so notInstanceOf fails even if no selection carries
                // the ID.
                if (isForceType) {
                    // A matching force type means the condition is not met
                    if (shouldDebugOption(optionName)) {
                        ForcesLog.d("        Target is a force type: $targetId")
                        ForcesLog.d("        Force type found in roster (recursive): true")
                        ForcesLog.d("        Returning: false (condition met when force NOT found)")
                    }
                    if (optionName.contains("Guiding Fate")) {
                        ForcesLog.d("          [GUIDING-FATE-DEBUG] Force type FOUND, returning false (Guiding Fate should be visible)")
                    }
                    false
                } else {
                    // Otherwise check whether the selection exists anywhere in the roster
                    if (optionName.contains("Guiding Fate")) {
                        ForcesLog.d("          [GUIDING-FATE-DEBUG] Force type NOT found, checking selections...")
                    }
                    // Reached only when no force matches the target. The condition then holds
                    // exactly when no selection with this ID exists in the roster.
                    val hasSelection = selectionExistsAnywhere(rosterContext, targetId)
                    if (shouldDebugOption(optionName)) {
                        ForcesLog.d("        Selection '$targetId' found: $hasSelection")
                        ForcesLog.d("        Returning: ${!hasSelection} (condition met when selection NOT found)")
                    }
                    if (optionName.contains("Guiding Fate")) {
                        ForcesLog.d("          [GUIDING-FATE-DEBUG] Selection NOT found, returning ${!hasSelection} (Guiding Fate should ${if (!hasSelection) "be VISIBLE" else "be HIDDEN"})")
                    }
                    !hasSelection
                }
            }
            "instanceOf" -> {
                // Check for a matching force type first, then for a matching selection
                val isForceType = forceTypeMatchesAnywhere(rosterContext, targetId)
                // Same order as notInstanceOf. A force match returns true without looking at
                // selections; otherwise the result depends only on whether the selection exists.
                if (isForceType) {
                    if (shouldDebugOption(optionName)) {
                        ForcesLog.d("        Target is a force type: $targetId")
                        ForcesLog.d("        Force type found in roster (recursive): true")
                    }
                    true
                } else {
                    val hasSelection = selectionExistsAnywhere(rosterContext, targetId)
                    if (shouldDebugOption(optionName)) {
                        ForcesLog.d("        Selection '$targetId' found (recursive): $hasSelection")
                    }
                    hasSelection
                }
            }
            "greaterThan" -> {
                // Count selections with the target ID (recursively, includes subselections)
                var selectionCount = 0
                rosterContext?.forces?.forEach { force ->
                    selectionCount += countSelectionsRecursively(force.selections, targetId)
                }

                val threshold = condition.value?.toDoubleOrNull()?.toInt() ?: 0
                val result = selectionCount > threshold

                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("        Type=greaterThan, threshold=$threshold, selectionCount=$selectionCount")
                    ForcesLog.d("        Condition met: $result")
                }

                result
            }
            "lessThan" -> {
                // Count selections with the target ID (recursively, includes subselections)
                var selectionCount = 0
                rosterContext?.forces?.forEach { force ->
                    selectionCount += countSelectionsRecursively(force.selections, targetId)
                }

                val threshold = condition.value?.toDoubleOrNull()?.toInt() ?: 0
                val result = selectionCount < threshold

                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("        Type=lessThan, threshold=$threshold, selectionCount=$selectionCount")
                    ForcesLog.d("        Condition met: $result")
                }

                result
            }
            else -> {
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("        Unknown selection condition type: ${condition.type}, returning false")
                }
                false
            }
        }
    }

    /**
     * Evaluate a roster selection condition.
     *
     * Roster selection conditions check for selections anywhere in the roster.
     */
    private fun evaluateRosterSelectionCondition(
        condition: ConditionVO,
        rosterContext: RosterVO?,
        optionName: String,
        parentSelection: SelectionVO? = null
    ): Boolean {
        // The roster-selection path counts across all forces through countIn. It also counts the
        // optional parent selection's children, which the plain selection path does not.
        val targetId = condition.childId

        if (shouldDebugOption(optionName)) {
            ForcesLog.d("        Roster selection condition:")
            ForcesLog.d("          targetId = $targetId")
            ForcesLog.d("          condition type = ${condition.type}")
            ForcesLog.d("          condition value = ${condition.value}")
            ForcesLog.d("          parentSelection = ${parentSelection?.name}")
            ForcesLog.d("          parentSelection.selections count = ${parentSelection?.selections?.size ?: 0}")
        }

        // As with force conditions, an empty or null target fails every type before any counting.
        if (targetId.isNullOrEmpty()) {
            if (shouldDebugOption(optionName)) {
                ForcesLog.d("          Target ID is empty, returning false")
            }
            return false
        }

        // Count matching selections across the roster's forces
        var selectionCount = countIn(this@EvaluateOptionVisibilityUseCase, targetId, condition, rosterContext?.forces)

        // Also count matches among the parent selection's subselections, by ID or category
        if (parentSelection != null) {
            // The parent's subselections are matched by ID or category and added on top of the
            // roster-wide count. They are not a replacement for it.
            val parentCount = countSelectionsByIdOrCategory(parentSelection.selections, targetId)
            if (shouldDebugOption(optionName)) {
                ForcesLog.d("          parentSelection count for '$targetId': $parentCount")
            }
            // A nonzero parent count alone can therefore satisfy instanceOf or atLeast 1, even
            // when no force contains the target.
            selectionCount += parentCount
        }

        // The full roster dump only runs when debugging is on for this option and the name
        // contains "Expanding" or "Shapers", ignoring case. It walks every selection in every
        // force.
        if (shouldDebugOption(optionName)) {
            ForcesLog.d("          Selection count for '$targetId': $selectionCount")

            // Extra debugging for specific conditions
            if (optionName.contains("Expanding", ignoreCase = true) || optionName.contains("Shapers", ignoreCase = true)) {
                ForcesLog.d("          [T'AU-DEBUG] Dumping all selection IDs in roster:")
                rosterContext?.forces?.forEach { force ->
                    ForcesLog.d("            Force: ${force.name}")
                    dumpSelectionsRecursively(force.selections, "              ")
                }
            }
        }

        // atMost is not one of the cases here, so it falls to else and returns false. Thresholds
        // parse the same way as in the force evaluator: "2.0" gives 2, and missing or non-numeric
        // values give 0.
        return when (condition.type) {
            "equalTo" -> {
                val requiredCount = condition.value?.toDoubleOrNull()?.toInt() ?: 0
                val result = selectionCount == requiredCount
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("          Type=equalTo, requiredCount=$requiredCount, count=$selectionCount")
                    ForcesLog.d("          Condition met: $result")
                }
                result
            }
            "atLeast" -> {
                val requiredCount = condition.value?.toDoubleOrNull()?.toInt() ?: 0
                val result = selectionCount >= requiredCount
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("          Type=atLeast, requiredCount=$requiredCount, count=$selectionCount")
                    ForcesLog.d("          Condition met: $result")
                }
                result
            }
            "notInstanceOf" -> {
                val result = selectionCount == 0
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("          Type=notInstanceOf, count=$selectionCount")
                    ForcesLog.d("          Condition met: $result")
                }
                result
            }
            "instanceOf" -> {
                val result = selectionCount > 0
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("          Type=instanceOf, count=$selectionCount")
                    ForcesLog.d("          Condition met: $result")
                }
                result
            }
            "greaterThan" -> {
                val threshold = condition.value?.toDoubleOrNull()?.toInt() ?: 0
                val result = selectionCount > threshold
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("          Type=greaterThan, threshold=$threshold, count=$selectionCount")
                    ForcesLog.d("          Condition met: $result")
                }
                result
            }
            "lessThan" -> {
                val threshold = condition.value?.toDoubleOrNull()?.toInt() ?: 0
                val result = selectionCount < threshold
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("          Type=lessThan, threshold=$threshold, count=$selectionCount")
                    ForcesLog.d("          Condition met: $result")
                }
                result
            }
            else -> {
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("          Unknown roster selection condition type: ${condition.type}, returning false")
                }
                false
            }
        }
    }
    /**
     * Recursively dump all selections for debugging
     */
    private fun dumpSelectionsRecursively(selections: List<SelectionVO>?, indent: String) {
        // A null list ends the recursion. Each level adds two spaces to the indent so nesting is
        // visible in the log.
        selections?.forEach { sel ->
            ForcesLog.d("${indent}- ${sel.name}: id=${sel.id}, entryId=${sel.entryId}")
            dumpSelectionsRecursively(sel.selections, "$indent  ")
        }
    }

}
