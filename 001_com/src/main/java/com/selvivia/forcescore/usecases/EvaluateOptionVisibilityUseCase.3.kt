package com.selvivia.forcescore.usecases

import com.selvivia.bsparse.vo.ConditionVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.modifiers.CostFieldTotals

/**
 * unitProvider, when given, supplies the unit root selection. When it is null or returns null,
 * parentSelection stands in as the unit wherever a unit is needed.
 */
class EvaluateOptionVisibilityUseCase(
    private val unitProvider: (() -> SelectionVO?)? = null
) {

    /**
     * Decides whether a visibility condition holds, dispatching on the condition's field and scope.
     */
    private fun evaluateCondition(
        condition: ConditionVO,
        rosterContext: RosterVO?,
        optionName: String,
        parentSelection: SelectionVO? = null,
        containingForce: ForceVO? = null
    ): Boolean {
        // Cost-total conditions: the field names a cost type summed over the unit or model tree
        if (condition.field != "selections" &&
            condition.field != "forces" &&
            condition.field.isNotBlank() &&
            condition.scope in COST_TOTAL_SCOPES
        ) {
            // The unit from unitProvider takes precedence over parentSelection.
            val unit = unitProvider?.invoke() ?: parentSelection
            val costRoot = when {
                // For model scope, parentSelection is used only when it is itself a model,
                // otherwise the unit. With neither available the condition is false.
                condition.scope == "model" && parentSelection != null ->
                    parentSelection.takeIf { it.type == "model" } ?: unit
                else -> unit
            } ?: return false
            val total = CostFieldTotals.inSelectionTree(costRoot, condition.field)
            // An unparseable value compares against 0.0. Equality on the Double total is exact.
            val expected = condition.value.toDoubleOrNull() ?: 0.0
            // An unrecognised comparison type yields false.
            return when (condition.type) {
                "lessThanOrEqual", "atMost" -> total <= expected
                "equalTo" -> total == expected
                "atLeast", "greaterThanOrEqual" -> total >= expected
                "greaterThan" -> total > expected
                "notEqualTo" -> total != expected
                "lessThan" -> total < expected
                else -> false
            }
        }

        // Handle roster forces counting
        if (condition.field == "forces" && condition.scope == "roster") {
            // Roster and primary-catalogue force conditions share one evaluation, as do the force
            // and primary-catalogue selection conditions below.
            return evaluateForceCondition(condition, rosterContext, optionName)
        }
        if (condition.field == "forces" && condition.scope == "primary-catalogue") {
            return evaluateForceCondition(condition, rosterContext, optionName)
        }

        // Handle force-level selection counting
        if (condition.field == "selections" && condition.scope == "force") {
            return evaluateSelectionCondition(condition, rosterContext, optionName)
        }

        // Handle roster-level selection counting
        if (condition.field == "selections" && condition.scope == "roster") {
            return evaluateRosterSelectionCondition(condition, rosterContext, optionName, parentSelection)
        }

        // Handle primary-catalogue selection counting
        if (condition.field == "selections" && condition.scope == "primary-catalogue") {
            return evaluateSelectionCondition(condition, rosterContext, optionName)
        }

        // Handle root-entry selection counting (anywhere in the tree under the root entry)
        if (condition.scope == "root-entry") {
            // root-entry searches from the unit root when one is provided.
            val root = unitProvider?.invoke() ?: parentSelection
            return evaluateRootEntryCondition(condition, root, optionName, rosterContext, containingForce)
        }

        // Handle upgrade selection counting
        if (condition.scope == "upgrade") {
            // upgrade searches only under parentSelection, ignoring unitProvider, so a null
            // parentSelection is passed on as is.
            return evaluateRootEntryCondition(condition, parentSelection, optionName, rosterContext, containingForce)
        }

        // Handle ancestor selection counting: check the parent selection context before force ancestry
        if (condition.scope == "ancestor") {
            // If field="selections": check the parent selection context
            // Otherwise: traverse force ancestors
            if (condition.field == "selections") {
                // Battle Wounds options log here even when shouldDebugOption is false.
                if (shouldDebugOption(optionName) || optionName.contains("Battle Wounds", ignoreCase = true)) {
                    val targetId = condition.childId
                    ForcesLog.d("        [ANCESTOR-SELECTION-DEBUG] condition: ${condition.type}, targetId=$targetId")
                    ForcesLog.d("        [ANCESTOR-SELECTION-DEBUG] containingForce.entryId=${containingForce?.entryId}")
                    ForcesLog.d("        [ANCESTOR-SELECTION-DEBUG] parentSelection=${parentSelection?.name}")
                }
                // Context selections: the parent selection and the unit root, without duplicates.
                val contexts = listOfNotNull(parentSelection, unitProvider?.invoke()).distinctBy { it.id }
                if (contexts.isNotEmpty()) {
                    // A context matches on a category id or entryId, on its own id, or on any "::"
                    // segment of its entryId. For example, entryId "a::b" matches childId "b".
                    val hasCategory = contexts.any { ctx ->
                        ctx.categories?.any { it.id == condition.childId || it.entryId == condition.childId } == true
                            || ctx.id == condition.childId
                            || ctx.entryId.split("::").any { it == condition.childId }
                    }
                    if (shouldDebugOption(optionName)) {
                        ForcesLog.d("        [ANCESTOR-SELECTION-DEBUG] ancestor has category: $hasCategory")
                    }
                    // A match settles instanceOf and notInstanceOf here, but counting types still
                    // defer to force ancestry.
                    if (hasCategory) {
                        return when (condition.type) {
                            "instanceOf" -> true
                            "notInstanceOf" -> false
                            else -> evaluateAncestorCondition(condition, containingForce, rosterContext, optionName)
                        }
                    }
                    // A context has categories but not the targeted one, so a notInstanceOf condition passes.
                    if (condition.type == "notInstanceOf" && contexts.any { !it.categories.isNullOrEmpty() }) {
                        return true
                    }
                }
                // Reached when no context matched and either none has categories or the type is
                // not notInstanceOf.
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("        [ANCESTOR-SELECTION-DEBUG] Falling back to force ancestry check")
                }
                // Fallback: traverse force ancestry
                return evaluateAncestorCondition(condition, containingForce, rosterContext, optionName)
            } else {
                // Other fields use force ancestry
                return evaluateAncestorCondition(condition, containingForce, rosterContext, optionName)
            }
        }
            
        // Handle parent selection counting
        if (condition.scope == "parent") {
            if (condition.field == "selections") {
                // Check if this is a counting comparison
                val countingTypes = setOf("atLeast", "equalTo", "notEqualTo", "greaterThan", 
                                  "greaterThanOrEqual", "lessThan", "lessThanOrEqual")
                
                // atMost is not in countingTypes, so it skips this count and goes on to the
                // category, shared-force and entry-tree branches below.
                if (parentSelection != null && condition.type in countingTypes) {
                    // Count entries on THIS specific selection item
                    val entryId = condition.childId
                    // Only a case-insensitive "true" enables child selections; any other text,
                    // including blank, disables them.
                    val includeChildren = condition.includeChildSelections.lowercase() == "true"
                    
                    val count = countSelectionsWithEntry(parentSelection, entryId, includeChildren)
                    // The value is parsed as a double and truncated, so "2.9" becomes 2. An
                    // unparseable value becomes 0.
                    val expectedValue = condition.value.toDoubleOrNull()?.toInt() ?: 0
                    
                    return when (condition.type) {
                        "lessThanOrEqual" -> count <= expectedValue
                        "equalTo" -> count == expectedValue
                        "atLeast", "greaterThanOrEqual" -> count >= expectedValue
                        "greaterThan" -> count > expectedValue
                        "notEqualTo" -> count != expectedValue
                        "lessThan" -> count < expectedValue
                        else -> false
                    }
                }

                // Category check on the parent selection itself; only a match decides here
                if (parentSelection != null && (condition.type == "instanceOf" || condition.type == "notInstanceOf")) {
                    val targetCategoryId = condition.childId
                    val hasCategory = isCategoryInstance(parentSelection, targetCategoryId)
                    
                    if (shouldDebugOption(optionName)) {
                        ForcesLog.d("        parent+selections category check: parentSelection='${parentSelection.name}', targetId=$targetCategoryId, hasCategory=$hasCategory")
                    }
                    
                    // Only a positive match returns here. A notInstanceOf without a match falls
                    // through to the shared-force check and then the entry-tree search.
                    if (hasCategory) {
                        return condition.type == "instanceOf"
                    }
                }

                // Check if this is a shared force selection check
                val isShared = condition.shared.lowercase() == "true"
                val isForceCheck = (condition.type == "instanceOf" || condition.type == "notInstanceOf") && containingForce != null
                
                // The repeated null check on containingForce lets the compiler smart-cast it for
                // the property reads below.
                if (isShared && isForceCheck && containingForce != null) {
                    val targetForceEntryId = condition.childId
                    // The force matches either directly or through one of its ancestor forces in
                    // the roster.
                    val hasForceMatch = containingForce.entryId == targetForceEntryId || 
                        findAncestorForceMatch(rosterContext, containingForce, targetForceEntryId)
                    
                    if (shouldDebugOption(optionName)) {
                        ForcesLog.d("        parent+selections shared force check: forceEntry.id=${containingForce.entryId} == targetId=$targetForceEntryId -> $hasForceMatch")
                    }
                    
                    return if (condition.type == "instanceOf") hasForceMatch else !hasForceMatch
                }

                // Otherwise: look for the entry in the tree under parentSelection
                if (parentSelection != null) {
                    return evaluateRootEntryCondition(condition, parentSelection, optionName, rosterContext, containingForce)
                } else {
                    // No parent selection: compare against the force entry
                    val targetForceEntryId = condition.childId
                    // With no containingForce the comparison is false. The result is returned as
                    // is, whatever the condition type.
                    val hasForceMatch = containingForce?.entryId == targetForceEntryId
                    
                    if (shouldDebugOption(optionName)) {
                        ForcesLog.d("        parent+selections at root: forceEntry.id=${containingForce?.entryId} == targetId=$targetForceEntryId -> $hasForceMatch")
                    }
                    
                    return hasForceMatch
                }
            } else {
                // Non-selections fields in parent scope are decided by force ancestry.
                return evaluateAncestorCondition(condition, containingForce, rosterContext, optionName)
            }
        } // End scope == "parent"

        // Handle unit selection counting and category checks on the unit root
        if (condition.scope == "unit" && condition.field == "selections") {
            val root = unitProvider?.invoke() ?: parentSelection
            if (root != null) {
                val targetId = condition.childId
                val includeChildren = condition.includeChildSelections.lowercase() == "true"
                // Only the listed types are evaluated. Any other type, such as notEqualTo or
                // atMost, reaches the false return below.
                when (condition.type) {
                    "notInstanceOf", "instanceOf" -> {
                        // Without includeChildren, only the root's own categories are checked.
                        val hasMatch = if (includeChildren) hasCategoryRecursive(root, targetId)
                                       else root.categories?.any { it.id == targetId || it.entryId == targetId } ?: false
                        if (shouldDebugOption(optionName)) {
                            ForcesLog.d("        unit+selections category check: parentSelection='${root.name}', targetId=$targetId, includeChildren=$includeChildren, hasCategory=$hasMatch")
                        }
                        return if (condition.type == "instanceOf") hasMatch else !hasMatch
                    }
                    "lessThanOrEqual", "equalTo", "atLeast", "greaterThanOrEqual",
                    "greaterThan", "lessThan" -> {
                        // Parsed straight to Int, unlike the other branches, so a value like "2.0"
                        // does not parse and compares against 0.
                        val expected = condition.value.toIntOrNull() ?: 0
                        // The count adds selections matched by category to those matched by entry
                        // id.
                        val instanceCount = countSelectionsWithCategory(root, targetId, includeChildren) +
                            countSelectionsWithEntry(root, targetId, includeChildren)
                        val result = when (condition.type) {
                            "lessThanOrEqual" -> instanceCount <= expected
                            "equalTo" -> instanceCount == expected
                            "atLeast", "greaterThanOrEqual" -> instanceCount >= expected
                            "greaterThan" -> instanceCount > expected
                            "lessThan" -> instanceCount < expected
                            else -> false
                        }
                        if (shouldDebugOption(optionName)) {
                            ForcesLog.d("        unit+selections count check: parentSelection='${root.name}', targetId=$targetId, includeChildren=$includeChildren, matchCount=$instanceCount, threshold=$expected, type=${condition.type}, result=$result")
                        }
                        return result
                    }
                }
            }
            if (shouldDebugOption(optionName)) {
                ForcesLog.d("        unit+selections: no parentSelection or unsupported type='${condition.type}', returning false")
            }
            return false
        }

        // Everything except model/model-or-unit selection conditions with a parent selection is handled here
        if (condition.scope != "model" && condition.scope != "model-or-unit" || condition.field != "selections" || parentSelection == null) {
            // Scope names an entry id: count linked selections under the selection with that entry
            if (condition.field == "selections" && condition.scope !in KEYWORD_SCOPES && condition.scope.isNotBlank()) {
                // Here scope holds an entry id. The subject is whichever of parentSelection or the
                // unit root carries it, else a descendant of the unit root. With none found the
                // condition is false.
                val root = unitProvider?.invoke()
                val subject = listOfNotNull(parentSelection, root)
                    .firstOrNull { sel -> entryIdMatches(sel, condition.scope) }
                    ?: root?.let { findDescendantWithEntry(it, condition.scope) }
                    ?: return false
                val includeChildren = condition.includeChildSelections.lowercase() == "true"
                // Truncated like the parent-scope value, so "3.5" compares as 3.
                val expected = condition.value.toDoubleOrNull()?.toInt() ?: 0
                // Selections count whichever way they link to childId.
                val matchCount = countSelectionsAnyLink(subject, condition.childId, includeChildren)
                return when (condition.type) {
                    "lessThanOrEqual", "atMost" -> matchCount <= expected
                    "equalTo" -> matchCount == expected
                    "atLeast", "greaterThanOrEqual" -> matchCount >= expected
                    "greaterThan" -> matchCount > expected
                    "notEqualTo" -> matchCount != expected
                    "lessThan" -> matchCount < expected
                    else -> false
                }
            }

            // Handle roster scope conditions with custom field IDs (cost types or inventory items)
            if (condition.scope == "roster" && condition.field != "forces" && condition.field != "selections") {
                // Here field holds either a cost type id or a selection entry id; the check below
                // decides which.
                val costTypeId = condition.field
                
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("        Roster condition with custom field ID: field='$costTypeId', type='${condition.type}'")
                }
                
                // Calculate total cost from forces
                val totalCost = rosterContext?.forces?.sumOf { force ->
                    force.costs?.find { cost ->
                        cost.typeId == costTypeId
                    }?.value?.toDoubleOrNull()?.toInt() ?: 0
                } ?: 0
                
                // Also check costLimits as fallback
                val costLimit = rosterContext?.costLimits?.find { it.typeId == costTypeId }
                
                // The field is taken as a cost type when the forces' summed cost is positive or a
                // cost limit for it exists. A zero total with no limit falls through to counting
                // selections by entry id instead.
                if (totalCost > 0 || costLimit != null) {
                    // This is a cost type - use cost value
                    val costValue = if (totalCost > 0) totalCost else costLimit?.value?.toDoubleOrNull()?.toInt() ?: -1
                    
                    if (shouldDebugOption(optionName)) {
                        ForcesLog.d("        Found cost type with ID '$costTypeId' in roster")
                        ForcesLog.d("        Cost value: $costValue (aggregated from forces: $totalCost)")
                    }
                    
                    // Only these six types are compared. Any other type, such as atMost or
                    // notEqualTo, yields false.
                    return when (condition.type) {
                        "atLeast" -> {
                            val expectedValue = condition.value.toDoubleOrNull()?.toInt() ?: 0
                            val result = costValue >= expectedValue
                            if (shouldDebugOption(optionName)) {
                                ForcesLog.d("        Type=atLeast, requiredValue=$expectedValue, costValue=$costValue")
                                ForcesLog.d("        Condition met: $result")
                            }
                            result
                        }
                        "equalTo" -> {
                            val expectedValue = condition.value.toDoubleOrNull()?.toInt() ?: 0
                            val result = costValue == expectedValue
                            if (shouldDebugOption(optionName)) {
                                ForcesLog.d("        Type=equalTo, requiredValue=$expectedValue, costValue=$costValue")
                                ForcesLog.d("        Condition met: $result")
                            }
                            result
                        }
                        "lessThan" -> {
                            val expectedValue = condition.value.toDoubleOrNull()?.toInt() ?: 0
                            val result = costValue < expectedValue
                            if (shouldDebugOption(optionName)) {
                                ForcesLog.d("        Type=lessThan, threshold=$expectedValue, costValue=$costValue")
                                ForcesLog.d("        Condition met: $result")
                            }
                            result
                        }
                        "greaterThan" -> {
                            val expectedValue = condition.value.toDoubleOrNull()?.toInt() ?: 0
                            val result = costValue > expectedValue
                            if (shouldDebugOption(optionName)) {
                                ForcesLog.d("        Type=greaterThan, threshold=$expectedValue, costValue=$costValue")
                                ForcesLog.d("        Condition met: $result")
                            }
                            result
                        }
                        "instanceOf" -> {
                            // costValue is -1 when only an unparseable limit exists, so instanceOf
                            // fails and notInstanceOf passes in that case.
                            val result = costValue > 0
                            if (shouldDebugOption(optionName)) {
                                ForcesLog.d("        Type=instanceOf, costValue=$costValue")
                                ForcesLog.d("        Condition met: $result")
                            }
                            result
                        }
                        "notInstanceOf" -> {
                            val result = costValue <= 0
                            if (shouldDebugOption(optionName)) {
                                ForcesLog.d("        Type=notInstanceOf, costValue=$costValue")
                                ForcesLog.d("        Condition met: $result")
                            }
                            result
                        }
                        else -> {
                            if (shouldDebugOption(optionName)) {
                                ForcesLog.d("        Unknown cost comparison type: ${condition.type}, returning false")
                            }
                            false
                        }
                    }
                } else {
                    // Not a cost type - search the forces recursively for selections with a matching entry ID
                    if (shouldDebugOption(optionName)) {
                        ForcesLog.d("        Not a cost type, recursively searching roster for selections with ID: $costTypeId")
                    }
                    
                    // Count all selections with this entry ID recursively
                    var selectionCount = 0
                    // Selections are counted by entry id across every force; no roster or no
                    // forces gives 0.
                    rosterContext?.forces?.forEach { force ->
                        selectionCount += countSelectionsRecursively(force.selections, costTypeId)
                    }
                    
                    if (shouldDebugOption(optionName)) {
                        ForcesLog.d("        Found $selectionCount selections with ID '$costTypeId' in roster")
                    }
                    
                    return when (condition.type) {
                        "atLeast" -> {
                            val expectedValue = condition.value.toDoubleOrNull()?.toInt() ?: 0
                            val result = selectionCount >= expectedValue
                            if (shouldDebugOption(optionName)) {
                                ForcesLog.d("        Type=atLeast, requiredCount=$expectedValue, selectionCount=$selectionCount")
                                ForcesLog.d("        Condition met: $result")
                            }
                            result
                        }
                        "equalTo" -> {
                            val expectedValue = condition.value.toDoubleOrNull()?.toInt() ?: 0
                            val result = selectionCount == expectedValue
                            if (shouldDebugOption(optionName)) {
                                ForcesLog.d("        Type=equalTo, requiredCount=$expectedValue, selectionCount=$selectionCount")
                                ForcesLog.d("        Condition met: $result")
                            }
                            result
                        }
                        "lessThan" -> {
                            val expectedValue = condition.value.toDoubleOrNull()?.toInt() ?: 0
                            val result = selectionCount < expectedValue
                            if (shouldDebugOption(optionName)) {
                                ForcesLog.d("        Type=lessThan, threshold=$expectedValue, selectionCount=$selectionCount")
                                ForcesLog.d("        Condition met: $result")
                            }
                            result
                        }
                        "greaterThan" -> {
                            val expectedValue = condition.value.toDoubleOrNull()?.toInt() ?: 0
                            val result = selectionCount > expectedValue
                            if (shouldDebugOption(optionName)) {
                                ForcesLog.d("        Type=greaterThan, threshold=$expectedValue, selectionCount=$selectionCount")
                                ForcesLog.d("        Condition met: $result")
                            }
                            result
                        }
                        "instanceOf" -> {
                            val result = selectionCount > 0
                            if (shouldDebugOption(optionName)) {
                                ForcesLog.d("        Type=instanceOf, selectionCount=$selectionCount")
                                ForcesLog.d("        Condition met: $result")
                            }
                            result
                        }
                        "notInstanceOf" -> {
                            // notInstanceOf passes only when no selection carries the entry id.
                            val result = selectionCount == 0
                            if (shouldDebugOption(optionName)) {
                                ForcesLog.d("        Type=notInstanceOf, selectionCount=$selectionCount")
                                ForcesLog.d("        Condition met: $result")
                            }
                            result
                        }
                        else -> {
                            if (shouldDebugOption(optionName)) {
                                ForcesLog.d("        Unknown comparison type: ${condition.type}, returning false")
                            }
                            false
                        }
                    }
                }
            }
            
            // Unhandled field/scope combination
            if (shouldDebugOption(optionName)) {
                ForcesLog.d("        Unknown condition type: field='${condition.field}', scope='${condition.scope}', returning false (condition not met)")
            }
            // Guiding Fate options log this case even when shouldDebugOption is false.
            if (optionName.contains("Guiding Fate", ignoreCase = true)) {
                ForcesLog.d("        [GUIDING-FATE-DEBUG] Unknown condition: field='${condition.field}', scope='${condition.scope}'")
            }
            // Any field and scope combination not handled above counts as not met.
            return false
        }
        
        // Prefer a model-typed selection (or the unit for model-or-unit), else the parent selection
        val effectiveModel = parentSelection.takeIf { it.type == "model" }
            ?: unitProvider?.invoke()?.takeIf { it.type == "model" || condition.scope == "model-or-unit" }
            ?: parentSelection

        // parentSelection is non-null from here on, because the branch above returns whenever it
        // is null. So effectiveModel is never null.
        val entryId = condition.childId
        val includeChildren = condition.includeChildSelections.lowercase() == "true"
        val expectedValue = condition.value.toDoubleOrNull()?.toInt() ?: 0

        // model-or-unit also counts categories on the model and unit themselves
        val ownCategory = if (condition.scope == "model-or-unit") {
            // Own categories are counted without recursion, and distinctBy keeps a unit that is
            // also the model from being counted twice.
            listOfNotNull(effectiveModel, unitProvider?.invoke())
                .distinctBy { it.id }
                .sumOf { countSelectionsWithCategory(it, entryId, includeChildren = false) }
        } else 0
        // The count adds entry matches under the model, categories on the model and unit
        // themselves (model-or-unit only), and category matches on each direct child. Those child
        // matches go deeper only when includeChildren is set.
        val currentCount = countSelectionsWithEntry(effectiveModel, entryId, includeChildren) + ownCategory +
            (effectiveModel.selections ?: emptyList()).sumOf { countSelectionsWithCategory(it, entryId, includeChildren) }
        
        // Unlike the unit-scope branch, notEqualTo and atMost are both compared here.
        return when (condition.type) {
            "atLeast" -> currentCount >= expectedValue
            "equalTo" -> currentCount == expectedValue
            "notEqualTo" -> currentCount != expectedValue
            "lessThan" -> currentCount < expectedValue
            "lessThanOrEqual", "atMost" -> currentCount <= expectedValue
            "greaterThan" -> currentCount > expectedValue
            "greaterThanOrEqual" -> currentCount >= expectedValue
            else -> false
        }
    }
}
