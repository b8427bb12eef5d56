package com.selvivia.forcescore.modifiers

import com.selvivia.bsparse.vo.ConditionVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.ModifierGroupVO
import com.selvivia.bsparse.vo.ModifierVO
import com.selvivia.bsparse.vo.RepeatVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import kotlin.jvm.internal.Ref
import kotlin.math.ceil

// This excerpt is part 2 of 9 of the ModifierEvaluator class. It holds the numeric stat helpers,
// the root entry category and primary category resolution, and the repeat and condition evaluation.
// Members used here that are declared in other parts:
//   fun shouldApplyModifierGroup(group: ModifierGroupVO, context: Any): Boolean
//   private fun attachedPartnersFor(condition: ConditionVO, context: Any): List<RosterContext>
//   private fun getFieldValue(field: String, scope: String, childId: String, context: Any): String
//   private fun countSelectionsInScope(scope: String, childId: String?, context: Any, includeChildSelections: Boolean): Int
//   private fun checkInstanceOf(targetId: String, scope: String, context: Any): Boolean
//   private fun forEachSelfAndDescendantEntryModifier(rootSelection: SelectionVO, resources: RosterEditingResources, block: (SelectionVO, ModifierVO, ModifierGroupVO) -> Unit)
//   private fun forEachDescendantEntryModifierWithModelAncestor(rootSelection: SelectionVO, resources: RosterEditingResources, block: (SelectionVO, ModifierVO, SelectionVO) -> Unit)
//   private fun forEachDescendantEntryModifier(rootSelection: SelectionVO, resources: RosterEditingResources, block: (SelectionVO, ModifierVO) -> Unit)
//   private fun applyFrom(childContext: RosterContext, effective: LinkedHashSet<String>, modifier: ModifierVO)
//   private fun applyDescendantCategoryModifier(context: RosterContext, effective: LinkedHashSet<String>, vo: SelectionVO, modifier: ModifierVO)
//   private fun pickDescendantPrimaryCategory(context: RosterContext, winner: Ref.ObjectRef<String>, vo: SelectionVO, modifier: ModifierVO)
//   class RosterContext
//   by name only: applySelfCategoryModifier, applyAncestorCategoryModifier, pickAncestorPrimaryCategory, pickSelfPrimaryCategory
class ModifierEvaluator {

    private val numberRegex = Regex("\\d+")

    private fun applyAtPosition(value: String, delta: Double, position: Int): String? {
        // Only whole deltas apply: 1.0 becomes step 1, while 0.5 gives null and leaves the caller
        // to handle the value another way.
        val step = delta.toInt().takeIf { it.toDouble() == delta } ?: return null
        val numbers = numberRegex.findAll(value).toList()
        // A negative position counts from the end, so -1 picks the last number in the text. Out of
        // range on either side gives null.
        val target = numbers.getOrNull(if (position < 0) numbers.size + position else position) ?: return null
        val start = target.range.first
        val before = value.getOrNull(start - 1)
        if (before != 'D' && before != 'd') {
            val signed = before == '+' || before == '-'
            // A sign counts as an addend only when text comes before it, as in "D6+1". A sign at
            // the very start is the number's own sign.
            val isAddend = signed && value.substring(0, start - 1).isNotBlank()
            // A leading or addend '-' belongs to the number, so "-2" is read as -2 and the sign is
            // replaced along with the digits.
            val current = target.value.toInt() * (if (before == '-') -1 else 1)
            val next = current + step
            val from = if (signed) start - 1 else start
            val replacement = if (isAddend) {
                // An addend that reaches zero is dropped, so "D6+1" with step -1 gives "D6". A
                // negative result carries its own '-', so "D6+1" with step -3 gives "D6-2".
                if (next > 0) "+$next" else if (next < 0) next.toString() else ""
            } else if (before == '+') {
                // A leading '+' is kept while the result stays non-negative: "+2" with step 1
                // gives "+3", and with step -3 gives "-1".
                if (next >= 0) "+$next" else next.toString()
            } else {
                next.toString()
            }
            return value.substring(0, from) + replacement + value.substring(target.range.last + 1)
        }
        // The number follows a D (dice notation): append the delta instead of changing the number
        if (step == 0) {
            return value
        }
        // Only the last number can take an appended delta. For an earlier dice number, such as the
        // 6 in "D6+1", the result is null because appending would land after the wrong number.
        if (target != numbers.last()) {
            return null
        }
        // For example, "2D6" with step 1 gives "2D6+1".
        return value.trimEnd() + (if (step > 0) "+$step" else step.toString())
    }

    private fun isNotApplicable(value: String): Boolean {
        // Comparison uses the trimmed, uppercased text, so " n/a " matches. A plain hyphen, an en
        // dash and an em dash all count.
        return setOf("N/A", "NA", "-", "\u2013", "\u2014").contains(value.trim().uppercase())
    }

    private fun applyFloor(current: String, floor: String): String {
        val (currentNum, suffix) = parseNumericStat(current)
        val floorNum = parseNumericStat(floor).first
        if (currentNum != null && floorNum != null) {
            // The result keeps the suffix of current, so "2+" with floor "3" gives "3+". If either
            // side is not a plain number, current is returned unchanged.
            val clamped = if (currentNum < floorNum) floorNum else currentNum
            return formatNumericStat(clamped, suffix)
        }
        return current
    }

    private fun applyCeiling(current: String, ceiling: String): String {
        val (currentNum, suffix) = parseNumericStat(current)
        val ceilingNum = parseNumericStat(ceiling).first
        if (currentNum != null && ceilingNum != null) {
            val clamped = if (currentNum > ceilingNum) ceilingNum else currentNum
            return formatNumericStat(clamped, suffix)
        }
        return current
    }

    private fun applyReplace(current: String, find: String, replacement: String): String {
        // A replacement of "true" or "false" is treated as empty, so the found text is removed
        // instead.
        val with = if (replacement != "true" && replacement != "false") replacement else ""
        return if (find.isEmpty()) {
            // With an empty find, the replacement only fills a blank value. Non-blank text is
            // never changed.
            if (current.isBlank() && with.isNotEmpty()) with else current
        } else {
            current.replace(find, with)
        }
    }

    private fun parseNumericStat(value: String): Pair<Int?, String?> {
        val trimmed = value.trim()
        // Only a whole integer followed by at most one of + - " % matches. "6\"" gives (6, "\""),
        // while "3.5" and "2D6" give (null, null).
        val match = Regex("^(-?\\d+)([+\\-\"%]?)$").find(trimmed) ?: return Pair(null, null)
        val n = match.groupValues[1].toIntOrNull()
        val suffix = match.groupValues[2]
        return Pair(n, suffix.ifEmpty { null })
    }

    private fun formatNumericStat(number: Int, suffix: String?): String {
        return if (suffix.isNullOrEmpty()) number.toString() else "$number$suffix"
    }

    private fun formatNumericResult(value: Double, suffix: String?): String {
        val asInt = value.toInt()
        // Whole results drop the fraction, so 2.0 gives "2" and 2.5 with "+" gives "2.5+".
        val isWhole = value == asInt.toDouble()
        return if (isWhole) {
            formatNumericStat(asInt, suffix)
        } else {
            if (suffix.isNullOrEmpty()) value.toString() else "$value$suffix"
        }
    }

    fun resolveRootEntryCategories(
        rootSelection: SelectionVO,
        resources: RosterEditingResources,
        rosterContext: RosterVO? = null,
        force: ForceVO? = null
    ): Set<String> {
        // LinkedHashSet keeps the first-added order and ignores duplicate category ids. Empty
        // entry ids are never added.
        val effective = LinkedHashSet<String>()
        rootSelection.categories?.forEach { cat ->
            val entryId = cat.entryId
            if (entryId.isNotEmpty()) {
                effective.add(entryId)
            }
        }
        val context = RosterContext(rosterContext ?: RosterVO(), force, rootSelection, resources)
        forEachDescendantEntryModifier(rootSelection, resources) { vo, modifier ->
            applyDescendantCategoryModifier(context, effective, vo, modifier)
        }
        val selfContext = context.copy(currentSelection = rootSelection)
        forEachSelfAndDescendantEntryModifier(rootSelection, resources) { vo, modifier, group ->
            applySelfCategoryModifier(rootSelection, selfContext, effective, vo, modifier, group)
        }
        (rootSelection.selections ?: emptyList()).forEach { child ->
            val childEntry = resources.sharedSelectionEntries[child.entryId.substringAfterLast("::")]
                ?: return@forEach
            val childContext = context.copy(currentSelection = child)
            childEntry.modifiers?.forEach {
                applyFrom(childContext, effective, it)
            }
            childEntry.modifierGroups?.forEach { group ->
                if (shouldApplyModifierGroup(group, childContext)) {
                    group.modifiers?.forEach {
                        applyFrom(childContext, effective, it)
                    }
                }
            }
        }
        forEachDescendantEntryModifierWithModelAncestor(rootSelection, resources) { vo, modifier, modelAncestor ->
            applyAncestorCategoryModifier(rootSelection, context, effective, vo, modifier, modelAncestor)
        }
        return effective
    }

    fun resolveRootEntryPrimaryCategory(
        rootSelection: SelectionVO,
        resources: RosterEditingResources,
        rosterContext: RosterVO? = null,
        force: ForceVO? = null
    ): String? {
        val context = RosterContext(rosterContext ?: RosterVO(), force, rootSelection, resources)
        // All three passes share this one reference. The result is null when no pass sets it.
        val winner = Ref.ObjectRef<String>()
        forEachDescendantEntryModifier(rootSelection, resources) { vo, modifier ->
            pickDescendantPrimaryCategory(context, winner, vo, modifier)
        }
        forEachDescendantEntryModifierWithModelAncestor(rootSelection, resources) { vo, modifier, modelAncestor ->
            pickAncestorPrimaryCategory(rootSelection, context, winner, vo, modifier, modelAncestor)
        }
        val selfContext = context.copy(currentSelection = rootSelection)
        forEachSelfAndDescendantEntryModifier(rootSelection, resources) { vo, modifier, group ->
            pickSelfPrimaryCategory(rootSelection, selfContext, winner, vo, modifier, group)
        }
        return winner.element
    }

    /**
     * Calculates the effective value of a modifier considering repeats.
     */
    private fun calculateEffectiveModifierValue(modifier: ModifierVO, context: Any): Double {
        // A non-numeric modifier value counts as 0.0.
        val baseValue = modifier.value.toDoubleOrNull() ?: 0.0

        // If there are no repeats, return the base value
        if (modifier.repeats.isNullOrEmpty()) {
            return baseValue
        }

        // Otherwise, calculate the multiplier from repeats and multiply
        val totalMultiplier = repeatMultiplier(modifier.repeats!!, context)
        // Repeats scale the base value. With base 1 and multiplier 3 the result is 3, and a zero
        // multiplier cancels the modifier entirely.
        val effectiveValue = baseValue * totalMultiplier

        ForcesLog.d("    [ModifierEvaluator] Effective modifier value: base=$baseValue, totalMultiplier=$totalMultiplier, effective=$effectiveValue")
        return effectiveValue
    }

    /**
     * Calculates the total multiplier from a list of repeats.
     * Each RepeatVO contributes: timesTriggered × repeats to the total multiplier.
     */
    fun repeatMultiplier(repeats: List<RepeatVO>, context: Any): Double {
        // Contributions are summed, not multiplied, starting at 0. Repeats that never trigger
        // therefore yield 0.
        var totalMultiplier = 0.0

        repeats.forEach { repeat ->
            val scope = repeat.scope
            // A blank childId is passed as null.
            val childId = repeat.childId.takeIf { it.isNotEmpty() }
            val count = countSelectionsInScope(scope, childId, context, repeat.includeChildSelections == "true")
            val repeatValue = repeat.value.toDoubleOrNull() ?: 1.0
            val repeatMultiplier = repeat.repeats.toDoubleOrNull() ?: 1.0

            // Example: count 5 with value 2 triggers 2 times, or 3 times with roundUp. With
            // repeats 1 this contributes 2 or 3.
            val timesTriggered = if (repeat.roundUp == "true") {
                ceil(count.toDouble() / repeatValue).toInt()
            } else {
                (count.toDouble() / repeatValue).toInt()
            }

            // Accumulate this repeat's contribution to the total multiplier
            val contribution = (timesTriggered.toDouble() * repeatMultiplier)
            totalMultiplier += contribution

            ForcesLog.d("    [ModifierEvaluator] Repeat evaluation: childId=${repeat.childId}, count=$count, value=$repeatValue, timesTriggered=$timesTriggered, multiplier=$repeatMultiplier, contribution=$contribution")
        }

        return totalMultiplier
    }

    /**
     * Evaluates a single condition
     */
    private fun evaluateCondition(condition: ConditionVO, context: Any): Boolean {
        // Special condition types don't compare against a field value
        if (condition.type == "always") {
            // These two types return before any field lookup, so field, scope and childId are not
            // read.
            return true
        }
        if (condition.type == "never") {
            return false
        }

        val actualValue = getFieldValue(condition.field, condition.scope, condition.childId, context)
        val expectedValue = condition.value.toDoubleOrNull() ?: 0.0

        // Sum the field values of the context and its attached partners.
        // With no partners this is the context's value alone.
        val partners = attachedPartnersFor(condition, context)
        // Non-numeric field values count as 0. Example: context 1 plus one partner at 2 gives 3,
        // which satisfies atLeast 3.
        val actualAggregate = (actualValue.toDoubleOrNull() ?: 0.0) + partners
            .sumOf { getFieldValue(condition.field, condition.scope, condition.childId, it).toDoubleOrNull() ?: 0.0 }

        val result = when (condition.type) {
            "equalTo" -> actualAggregate == expectedValue
            "notEqualTo" -> actualAggregate != expectedValue
            "lessThan" -> actualAggregate < expectedValue
            "atMost", "lessThanOrEqualTo" -> actualAggregate <= expectedValue
            "atLeast", "greaterThanOrEqualTo" -> actualAggregate >= expectedValue
            "greaterThan" -> actualAggregate > expectedValue
            "instanceOf" -> {
                // Check if the context itself matches OR any attached partner matches
                checkInstanceOf(condition.childId, condition.scope, context) ||
                partners.any { checkInstanceOf(condition.childId, condition.scope, it) }
            }
            "notInstanceOf" -> {
                // True if NONE match
                val anyMatch = checkInstanceOf(condition.childId, condition.scope, context) ||
                               partners.any { checkInstanceOf(condition.childId, condition.scope, it) }
                ForcesLog.d("    [ModifierEvaluator] notInstanceOf check: childId=${condition.childId}, scope=${condition.scope}, instanceOf=$anyMatch, result=${!anyMatch}")
                !anyMatch
            }
            else -> {
                ForcesLog.d("    [ModifierEvaluator] UNKNOWN condition type: ${condition.type}")
                // Unknown condition types never pass.
                false
            }
        }

        // The logged actual is the context's own value, not the aggregate used in the comparison.
        ForcesLog.d("    [ModifierEvaluator] Condition: type=${condition.type}, field=${condition.field}, scope=${condition.scope}, childId=${condition.childId}, value=${condition.value}, actual=$actualValue, result=$result")
        return result
    }

}
