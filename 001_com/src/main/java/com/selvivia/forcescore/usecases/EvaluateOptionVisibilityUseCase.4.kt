package com.selvivia.forcescore.usecases

import com.selvivia.bsparse.vo.ConditionVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.modifiers.ModifierEvaluator

/**
 * Use case for evaluating whether an option should be available for selection.
 */
class EvaluateOptionVisibilityUseCase(
    private val resources: RosterEditingResources? = null
) {

    /**
     * Evaluates a condition against the root entry of the parent selection,
     * counting the selections in its tree that match the condition's child id.
     */
    private fun evaluateRootEntryCondition(
        condition: ConditionVO,
        parentSelection: SelectionVO?,
        optionName: String,
        rosterContext: RosterVO? = null,
        containingForce: ForceVO? = null
    ): Boolean {
        val targetCategoryId = condition.childId

        // Debug logging to verify logic for General/Warlord
        val isGeneralOrWarlord = optionName == "General" || optionName == "Warlord"
        if (isGeneralOrWarlord) {
            ForcesLog.d("[GENERAL-DEBUG]         evaluateRootEntryCondition called")
            ForcesLog.d("[GENERAL-DEBUG]           type = ${condition.type}")
            ForcesLog.d("[GENERAL-DEBUG]           targetCategoryId = $targetCategoryId")
            ForcesLog.d("[GENERAL-DEBUG]           parentSelection = ${parentSelection?.name}")
            ForcesLog.d("[GENERAL-DEBUG]           parentSelection.categories = ${parentSelection?.categories?.map { "${it.name}(id=${it.id}, entryId=${it.entryId})" }}")
        }

        if (shouldDebugOption(optionName) || optionName == "General") {
            ForcesLog.d("        Root-entry condition:")
            ForcesLog.d("          type = ${condition.type}")
            ForcesLog.d("          targetCategoryId = $targetCategoryId")
            ForcesLog.d("          parentSelection = ${parentSelection?.name}")
            ForcesLog.d("          parentSelection categories = ${parentSelection?.categories?.map { "${it.name}(id=${it.id}, entryId=${it.entryId})" }}")
        }

        // A missing parent or empty child id yields false for every condition type, including
        // notInstanceOf, so the negated checks do not pass by default.
        if (parentSelection == null || targetCategoryId.isNullOrEmpty()) {
            if (isGeneralOrWarlord) {
                ForcesLog.d("[GENERAL-DEBUG]           parentSelection is null or targetCategoryId is empty, returning false")
            }
            if (shouldDebugOption(optionName) || optionName == "General") {
                ForcesLog.d("          No parent selection or target category, returning false (condition not met)")
            }
            return false
        }

        // Count how many times this category appears in the parent selection
        val matchCount = countMatchingSelectionsInRootEntry(parentSelection, targetCategoryId)

        // If nothing matched directly, the category may still be granted to the root entry by a modifier
        var hasMatch = matchCount > 0
        // The modifier lookup runs only when nothing in the tree matched and resources are
        // present. It can set hasMatch but never changes matchCount, so a category granted only by
        // a modifier satisfies instanceOf yet still counts as zero for the count comparisons
        // below.
        if (matchCount == 0 && resources != null) {
            val modifierEvaluator = ModifierEvaluator()
            val extraCategories = modifierEvaluator.resolveRootEntryCategories(
                parentSelection,
                resources,
                rosterContext,
                containingForce
            )

            if (targetCategoryId in extraCategories) {
                hasMatch = true
            }
        }

        if (isGeneralOrWarlord) ForcesLog.d("[GENERAL-DEBUG]           matchCount = $matchCount, hasMatch = $hasMatch")

        if (shouldDebugOption(optionName) || optionName == "General") {
            ForcesLog.d("          matchCount = $matchCount, hasMatch = $hasMatch")
        }

        // Only instanceOf and notInstanceOf read hasMatch. The count types compare matchCount, and
        // unrecognised types return false.
        return when (condition.type) {
            "instanceOf" -> {
                if (isGeneralOrWarlord) ForcesLog.d("[GENERAL-DEBUG]           instanceOf -> returning $hasMatch")
                if (shouldDebugOption(optionName) || optionName == "General") ForcesLog.d("          Type=instanceOf, returning $hasMatch")
                hasMatch
            }
            "notInstanceOf" -> {
                if (isGeneralOrWarlord) ForcesLog.d("[GENERAL-DEBUG]           notInstanceOf -> returning ${!hasMatch}")
                if (shouldDebugOption(optionName) || optionName == "General") ForcesLog.d("          Type=notInstanceOf, returning ${!hasMatch}")
                !hasMatch
            }
            "atLeast", "greaterThanOrEqual" -> {
                // The value is parsed as a double and truncated, so "2.0" gives 2 and "1.5" gives
                // 1. Text that does not parse gives 0, which makes atLeast always true and
                // lessThan always false.
                val threshold = condition.value.toDoubleOrNull()?.toInt() ?: 0
                val result = matchCount >= threshold
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("          Count condition: type=${condition.type}, childId=${condition.childId}, count=$matchCount, threshold=$threshold -> $result")
                }
                result
            }
            "atMost", "lessThanOrEqual" -> {
                val threshold = condition.value.toDoubleOrNull()?.toInt() ?: 0
                val result = matchCount <= threshold
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("          Count condition: type=${condition.type}, childId=${condition.childId}, count=$matchCount, threshold=$threshold -> $result")
                }
                result
            }
            "greaterThan" -> {
                val threshold = condition.value.toDoubleOrNull()?.toInt() ?: 0
                val result = matchCount > threshold
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("          Count condition: type=${condition.type}, childId=${condition.childId}, count=$matchCount, threshold=$threshold -> $result")
                }
                result
            }
            "lessThan" -> {
                val threshold = condition.value.toDoubleOrNull()?.toInt() ?: 0
                val result = matchCount < threshold
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("          Count condition: type=${condition.type}, childId=${condition.childId}, count=$matchCount, threshold=$threshold -> $result")
                }
                result
            }
            "equalTo" -> {
                val threshold = condition.value.toDoubleOrNull()?.toInt() ?: 0
                val result = matchCount == threshold
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("          Count condition: type=${condition.type}, childId=${condition.childId}, count=$matchCount, threshold=$threshold -> $result")
                }
                result
            }
            "notEqualTo" -> {
                val threshold = condition.value.toDoubleOrNull()?.toInt() ?: 0
                val result = matchCount != threshold
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("          Count condition: type=${condition.type}, childId=${condition.childId}, count=$matchCount, threshold=$threshold -> $result")
                }
                result
            }
            else -> {
                if (isGeneralOrWarlord) ForcesLog.d("[GENERAL-DEBUG]           Unknown condition type: ${condition.type}")
                if (shouldDebugOption(optionName) || optionName == "General") {
                    ForcesLog.d("          Unknown root-entry condition type: ${condition.type}")
                }
                false
            }
        }
    }

    /**
     * Returns true if the selection belongs to the category, either through its own
     * categories or through the category links of its parsed entry, entry link or group.
     */
    private fun isCategoryInstance(selection: SelectionVO, categoryId: String): Boolean {
        // Direct id or entryId matches
        if (selection.categories?.any { it.id == categoryId || it.entryId == categoryId } == true) {
            return true
        }

        // Without resources, only the selection's own categories are consulted.
        val res = resources ?: return false

        // Deep dive into the selection's original BSParse definition
        val entryIdparts = selection.entryId.split("::")
        // The entry id is read as "::"-separated segments. For "L::E" the entry looked up is "E"
        // and the entry link is "L". With a single segment, size - 2 is -1, getOrNull returns
        // null, and no link categories are added.
        val localEntryId = entryIdparts.last()

        // When both maps hold the id, the shared entry takes precedence over the root entry.
        val entry = res.sharedSelectionEntries[localEntryId] ?: res.rootSelectionEntries[localEntryId]
        val entryLinks = entry?.categoryLinks.orEmpty()

        // Category links of the entry link the selection came through
        val globalLinkId = entryIdparts.getOrNull(entryIdparts.size - 2)
        val globalEntryLinks = globalLinkId?.let { res.entryLinksById[it]?.categoryLinks }.orEmpty()

        val entryGroupId = selection.entryGroupId
        val localGroupId = entryGroupId?.split("::")?.lastOrNull()
        val groupLinks = localGroupId?.let { res.sharedSelectionEntryGroups[it]?.categoryLinks }.orEmpty()

        // Category links from the entry, the entry link and the group are pooled, and a match on
        // any targetId counts.
        val allParsedLinks = entryLinks + globalEntryLinks + groupLinks
        if (allParsedLinks.any { it.targetId == categoryId }) {
            return true
        }

        return false
    }

    /**
     * Recursively counts how many selections within a tree match a specific category ID.
     */
    private fun countMatchingSelectionsInRootEntry(selection: SelectionVO, targetId: String): Int {
        // Each node, the root included, adds at most 1 however many of the tests it passes. The
        // endsWith test is a plain string suffix, so a target "abc" also matches entryId "xabc".
        var count = 0

        // If the entryId or id contains the targetId, or if the entry is an instance of the category
        if (selection.id == targetId || selection.entryId == targetId || selection.entryId.endsWith(targetId) || selection.entryId.contains("::$targetId") || isCategoryInstance(selection, targetId)) {
             count++
        }

        // Children are counted recursively, so the result covers the whole subtree and not only
        // direct children.
        selection.selections?.forEach { child ->
            count += countMatchingSelectionsInRootEntry(child, targetId)
        }

        return count
    }

    /**
     * Evaluates an ancestor condition — checks if the containing force has a certain ancestor.
     * Walks up the force tree to find if any ancestor matches the target force ID.
     */
    private fun evaluateAncestorCondition(
        condition: ConditionVO,
        containingForce: ForceVO?,
        rosterContext: RosterVO?,
        optionName: String
    ): Boolean {
        val targetForceId = condition.childId
        val isGeneralOrWarlord = optionName == "General" || optionName == "Warlord"

        if (isGeneralOrWarlord) {
            ForcesLog.d("[GENERAL-DEBUG]         evaluateAncestorCondition called")
            ForcesLog.d("[GENERAL-DEBUG]           type = ${condition.type}")
            ForcesLog.d("[GENERAL-DEBUG]           targetForceId = $targetForceId")
            ForcesLog.d("[GENERAL-DEBUG]           containingForce = ${containingForce?.name} (entryId=${containingForce?.entryId})")
        }

        // As with root-entry conditions, a missing force or empty target id returns false even for
        // notInstanceOf.
        if (containingForce == null || targetForceId.isNullOrEmpty()) {
            if (isGeneralOrWarlord) {
                ForcesLog.d("[GENERAL-DEBUG]           containingForce is null or targetForceId is empty, returning false")
            }
            return false
        }

        // Walk up the force tree to check if any ancestor matches the target force ID.
        // We need to check:
        // 1. Is the containingForce itself the target force?
        // 2. Is the containingForce a sub-force of the target force? (i.e., target force has containingForce as a child)

        val hasAncestor = forceMatchesOrHasAncestor(containingForce, targetForceId, rosterContext)

        if (isGeneralOrWarlord) ForcesLog.d("[GENERAL-DEBUG]           hasAncestor = $hasAncestor")

        return when (condition.type) {
            "instanceOf" -> {
                if (isGeneralOrWarlord) ForcesLog.d("[GENERAL-DEBUG]           instanceOf -> returning $hasAncestor")
                hasAncestor
            }
            "notInstanceOf" -> {
                if (isGeneralOrWarlord) ForcesLog.d("[GENERAL-DEBUG]           notInstanceOf -> returning ${!hasAncestor}")
                !hasAncestor
            }
            else -> {
                if (isGeneralOrWarlord) ForcesLog.d("[GENERAL-DEBUG]           Unknown condition type: ${condition.type}")
                false
            }
        }
    }

    /**
     * Recursively checks if a force matches the target force ID or has an ancestor that does.
     * Checks entryId match at this force level, then recursively walks up to parent forces.
     */
    private fun forceMatchesOrHasAncestor(
        force: ForceVO,
        targetForceId: String,
        rosterContext: RosterVO?
    ): Boolean {
        // Check if this force matches
        if (force.entryId == targetForceId || force.catalogueId == targetForceId) {
            return true
        }

        // Check if any selection in this force has the target entryId
        if (force.selections?.any { it.entryId == targetForceId } == true) {
            return true
        }

        // Walk up to check parent forces - we need to find the parent of this force
        // Since ForceVO doesn't have a parent reference, we search the roster
        if (rosterContext != null) {
            // The return inside the inline forEach exits this function. The first top-level tree
            // that contains the force's parent decides the result. A top-level force has no
            // parent, so the climb stops there and returns false if nothing matched.
            rosterContext.forces?.forEach { topLevelForce ->
                val parent = findParentForce(topLevelForce, force)
                if (parent != null) {
                    return forceMatchesOrHasAncestor(parent, targetForceId, rosterContext)
                }
            }
        }

        return false
    }

    /**
     * Finds the parent force of a given child force within a tree.
     */
    private fun findParentForce(currentForce: ForceVO, childForce: ForceVO): ForceVO? {
        // The search is depth-first and returns the first force whose direct sub-force has the
        // same id as childForce. Only ids are compared, not object identity.
        currentForce.forces?.forEach { subForce ->
            if (subForce.id == childForce.id) return currentForce
            val found = findParentForce(subForce, childForce)
            if (found != null) return found
        }
        return null
    }

}
