/*
 * Decides whether modifiers apply and applies them to string stat values, then uses that to
 * resolve a profile characteristic, a root selection's effective category ids and its primary
 * category. Conditions, condition groups and local condition groups are checked against either a
 * RosterContext (a selection placed in a roster, with its parent, ancestor chain and self) or a
 * CatalogueContext (an entry not yet placed), mostly by counting matching selections in a named
 * scope. The resolvers walk the selection tree with visitor helpers and find each selection's
 * shared entry by the last `::` segment of its entryId. They filter modifiers by scope, field and
 * affects path, gate them with shouldApplyModifier and fold them into one running value in a fixed
 * phase order. The only mutable state is a per-instance cache of force-scoped modifiers, keyed by
 * the identity of the last force and resources seen.
 */
package com.selvivia.forcescore.modifiers

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.bsparse.vo.ModifierGroupVO
import com.selvivia.bsparse.vo.ModifierVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.bsparse.vo.ConditionVO
import com.selvivia.bsparse.vo.RepeatVO
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import com.selvivia.bsparse.vo.ConditionGroupVO
import com.selvivia.bsparse.vo.LocalConditionGroupVO
import com.selvivia.bsparse.vo.ProfileVO

private const val DEBUG_LOGGING = true

const val ANNOTATION_FIELD = "annotation"

/**
 * Path segments of a modifier's affects string that only say how to walk the tree;
 * affectsTargetsProfile skips them, and the 'associations' segment, when picking the entry id that
 * a target must match.
 */
internal val AFFECTS_WALK_KEYWORDS: Set<String> = setOf("recursive", "forces", "group")

class ModifierEvaluator {

    /**
     * Context for evaluating modifiers against a selection inside a roster.
     */
    data class RosterContext(
        val roster: RosterVO,
        val force: ForceVO?,
        val parentSelection: SelectionVO?,
        val resources: RosterEditingResources,
        /** Ancestor selections of the evaluated entity. */
        val ancestorSelections: List<SelectionVO> = emptyList(),
        /** The selection whose modifiers are being evaluated, if any. */
        val selfSelection: SelectionVO? = null
    )

    /**
     * Context for evaluating modifiers against a catalogue entry.
     */
    data class CatalogueContext(
        val roster: RosterVO? = null,
        val force: ForceVO? = null,
        val resources: RosterEditingResources,
        /** Category ids of the catalogue entry itself. */
        val entryCategoryIds: Set<String> = emptySet()
    )

    // Finds a dice term anywhere in a string, with an optional count and either case of D: it
    // matches 'D6', '2d6', and the '2D6' inside '2D6+1', so isDice treats any value containing one
    // as dice notation.
    private val diceRegex = Regex("\\d*[dD]\\d+")
    // Each run of digits is one number for applyAtPosition; signs and the D are not part of a
    // match, so '2D6+1' yields 2, 6 and 1 at offsets 0, 2 and 4.
    private val numberRegex = Regex("\\d+")

    // Cache for forceScopeModifiersByField: the index is reused only while both the force and the
    // resources are the very same objects (compared with ===) as at the last build; any other pair
    // rebuilds and replaces it. Changes made inside the same force object do not trigger a
    // rebuild.
    private var forceScopeIndexKey: ForceVO? = null
    private var forceScopeIndexResources: RosterEditingResources? = null
    private var forceScopeIndex: Map<String, List<ModifierVO>> = emptyMap()

    /**
     * Checks if a modifier should be applied at the current scope.
     */
    fun shouldApplyModifier(
        modifier: ModifierVO,
        context: Any
    ): Boolean {
        // If modifier has no conditions, it always applies
        if (modifier.conditions.isNullOrEmpty() &&
            modifier.conditionGroups.isNullOrEmpty() &&
            modifier.localConditionGroups.isNullOrEmpty()) {
            // An empty list counts the same as a missing one, so a modifier whose three lists are
            // all null or empty applies unconditionally, whatever type the context has.
            ForcesLog.d("  [ModifierEvaluator] Modifier has no conditions - always applies")
            return true
        }

        // All conditions (top-level AND across groups) must be true
        ForcesLog.d("  [ModifierEvaluator] Evaluating modifier: type=${modifier.type}, value=${modifier.value}, field=${modifier.field}")

        // Check if top-level conditions are met
        val conditionsMet = modifier.conditions?.all {
            // Top-level conditions are ANDed; all() stops at the first false condition, so later
            // conditions in the list are neither evaluated nor logged for that modifier.
            val conditionMet = evaluateCondition(it, context)
            conditionMet
        } ?: true
        ForcesLog.d("  [ModifierEvaluator] Top-level conditions met: $conditionsMet")

        // Check if ALL condition groups are satisfied (AND logic at top level)
        val groupsMet = modifier.conditionGroups?.all {
            // Each condition group applies its own and/or/not/count logic in
            // evaluateConditionGroup; the groups themselves are ANDed and short-circuit like the
            // conditions.
            val groupMet = evaluateConditionGroup(it, context)
            groupMet
        } ?: true
        ForcesLog.d("  [ModifierEvaluator] Condition groups met: $groupsMet")

        // Check if local condition groups are satisfied
        // (these are specified directly on the modifier, outside of group contexts)
        val localGroupsMet = modifier.localConditionGroups?.all {
            // Local condition groups count selections across self, force or roster scope through
            // evaluateLocalConditionGroup; they are ANDed with everything else, and a null list
            // yields true.
            val localMet = evaluateLocalConditionGroup(it, context)
            localMet
        } ?: true
        ForcesLog.d("  [ModifierEvaluator] Direct local condition groups met: $localGroupsMet")

        // All three parts must hold: conditions true, groups true and one local group false gives
        // false. Each part is true when its list is null, so only the lists that are present
        // constrain the result.
        val finalResult = conditionsMet && groupsMet && localGroupsMet
        ForcesLog.d("  [ModifierEvaluator] Final result: $finalResult (conditions=$conditionsMet AND groups=$groupsMet AND localGroups=$localGroupsMet)")
        return finalResult
    }

    /**
     * Checks if a modifier group should be applied at the current scope.
     * Evaluates all of the group's conditions according to its type
     */
    fun shouldApplyModifierGroup(
        group: ModifierGroupVO,
        context: Any
    ): Boolean {
        // If group has no conditions, it always applies
        if (group.conditions.isNullOrEmpty() && group.conditionGroups.isNullOrEmpty()) {
            // Only conditions and conditionGroups are consulted for a modifier group; a group with
            // neither is applied without checking anything, and callers still run each member
            // modifier through shouldApplyModifier.
            return true
        }

        // Evaluate all conditions and condition groups
        val conditionResults: List<Boolean> = group.conditions?.map { evaluateCondition(it, context) } ?: emptyList()
        // map() evaluates every condition and nested group with no short-circuit, conditions first
        // and groups second, so all of them run before the group type is applied.
        val groupResults: List<Boolean> = group.conditionGroups?.map { evaluateConditionGroup(it, context) } ?: emptyList()

        val allResults: List<Boolean> = conditionResults + groupResults

        // The type is matched case-insensitively: 'or' needs any result true, 'not' needs none
        // true, and every other value, including 'and' and unknown types, needs all true.
        // evaluateConditionGroup handles types differently: it also supports 'count' and treats
        // unknown types as true.
        return when (group.type.lowercase()) {
            "or" -> allResults.any { it }
            "not" -> !allResults.any { it }
            else -> allResults.all { it }
        }
    }

    /**
     * Applies a modifier to a stat value, returning the new value.
     * Handles increment/decrement/multiply/divide for numeric values,
     * and append/prepend/set for string values.
     *
     * When the modifier has repeats and context is provided, the effective value
     * is calculated from the context instead of taken directly from the modifier.
     *
     * @param modifier The modifier to apply
     * @param currentValue Current value of the stat (numeric as string or string to append/prepend to)
     * @param context Optional context for repeats calculation (required if modifier has repeats)
     */
    fun applyModifierToValue(
        modifier: ModifierVO,
        currentValue: String,
        context: Any? = null
    ): String {
        // Modifier types are matched case-sensitively; any type not listed below, for example
        // 'Increment' with a capital, leaves the value unchanged.
        return when (modifier.type) {
            "increment", "decrement", "multiply", "divide" -> {
                // Placeholder values such as 'N/A', '-', or an en or em dash are returned
                // untouched by every arithmetic type, so a stat shown as absent never becomes a
                // number.
                if (isNotApplicable(currentValue)) return currentValue

                // Calculate effective modifier value (using repeats if applicable)
                val effectiveModifierValue: Double = if (modifier.repeats != null && context != null) {
                    // Repeats only take effect when a context is passed; with a null context the
                    // modifier's value is used as is, and a non-numeric value becomes 0.0.
                    calculateEffectiveModifierValue(modifier, context)
                } else {
                    // Simple case: no repeats - only use base value
                    modifier.value.toDoubleOrNull() ?: 0.0
                }

                // Intercept increment/decrement with an explicit position or on a dice expression
                if (modifier.type == "increment" || modifier.type == "decrement") {
                    // Decrement is folded into a negative delta so applyAtPosition handles both
                    // directions with a single addition.
                    val delta = if (modifier.type == "increment") effectiveModifierValue else -effectiveModifierValue
                    // A blank or non-integer position gives null; an explicit position such as '0'
                    // or '-1' picks a number by index in the value, counting from the end when
                    // negative.
                    val positionIndex = modifier.position.trim().toIntOrNull()
                    val isDiceExpr = isDice(currentValue)
                    // A dice value with no position edits its last number (index -1): 'D6' plus 1
                    // becomes 'D6+1' and '2D6+1' plus 1 becomes '2D6+2'. A plain value like '3+'
                    // only reaches applyAtPosition when a position is given.
                    if (positionIndex != null || isDiceExpr) {
                        val diceResult = applyAtPosition(
                            currentValue, delta, positionIndex ?: -1
                        )
                        // A null result means the position couldn't be applied (a non-whole delta,
                        // no number at that index, or a dice size that isn't the last number); the
                        // value then goes through the plain numeric path below.
                        if (diceResult != null) return diceResult
                    }
                }

                // Split current value into its number and suffix (e.g., "2+" -> (2, "+"))
                val (parsedInt, suffix) = parseNumericStat(currentValue)

                val current: Double = parsedInt?.toDouble() ?: (currentValue.toDoubleOrNull() ?: 0.0)
                // Example: '7' divided by 2 gives 3.5 and formats as '3.5'; dividing by 0 returns
                // the original string, so no infinity or NaN reaches the output. Multiply and
                // divide keep the suffix, so '3+' times 2 gives '6+'.
                val result: Double = when (modifier.type) {
                    "increment" -> current + effectiveModifierValue
                    "decrement" -> current - effectiveModifierValue
                    "multiply" -> current * effectiveModifierValue
                    "divide" -> if (effectiveModifierValue != 0.0) current / effectiveModifierValue else return currentValue
                    else -> return currentValue
                }

                ForcesLog.d("    [ModifierEvaluator.applyModifierToValue] ${modifier.type.uppercase()}: current=$current, effectiveValue=$effectiveModifierValue, result=$result")
                // Whole results drop the '.0' and get the suffix back: 2.0 with '+' gives '2+',
                // while 2.5 with '+' gives '2.5+'.
                formatNumericResult(result, suffix)
            }

            "append" -> {
                // Skip if value already present (skipIfPresent check, case-insensitive)
                if (modifier.skipIfPresent.isNotEmpty() &&
                    currentValue.contains(modifier.skipIfPresent, ignoreCase = true)) {
                    // skipIfPresent is tested as a case-insensitive substring of the whole current
                    // value, not as a whole list item; appendWithJoin then runs its own per-item
                    // duplicate check.
                    currentValue
                } else {
                    appendWithJoin(currentValue, modifier.value, modifier.join)
                }
            }

            "prepend" -> {
                // Prepend has no skipIfPresent or duplicate check, so applying the same prepend
                // twice repeats the text.
                prependWithJoin(currentValue, modifier.value, modifier.join)
            }

            "set" -> {
                // Set replaces the whole value with the modifier's value verbatim, and ignores
                // repeats, placeholders and the current suffix.
                modifier.value
            }

            "replace" -> {
                // arg = substring to find, value = replacement
                applyReplace(currentValue, modifier.arg, modifier.value)
            }

            "floor" -> {
                // Floor and ceil clamp only when both the current value and the bound parse as
                // integer stats; the bound's suffix is ignored and the current value's suffix is
                // kept.
                applyFloor(currentValue, modifier.value)
            }

            "ceil" -> {
                // Example: '5+' with ceil '4' gives '4+'; with ceil 'D6' the value stays '5+'
                // because the bound doesn't parse.
                applyCeiling(currentValue, modifier.value)
            }

            else -> currentValue
        }
    }

    // ===========================
    // STRING MANIPULATION HELPERS
    // ===========================

    /**
     * Appends valueToAdd to current using join as separator, unless [valueToAdd] is already present.
     * Returns [current] unchanged if valueToAdd is empty or already present (case-insensitive).
     * Examples:
     *   appendWithJoin("", "Blessings", ", ") → "Blessings"
     *   appendWithJoin("Blessings", "Malefic", ", ") → "Blessings, Malefic"
     *   appendWithJoin("Blessings, Malefic", "Warp", ", ") → "Blessings, Malefic, Warp"
     *   appendWithJoin("Leader, Character", "Leader", ", ") → "Leader, Character" (skipped)
     */
    private fun appendWithJoin(current: String, valueToAdd: String, join: String): String {
        // An empty addition never changes the value; the untrimmed valueToAdd is what gets
        // appended, so its own spacing is kept.
        if (valueToAdd.isEmpty()) return current
        val trimmed = valueToAdd.trim()
        // "+0" and "-0" are neutral stat values — only append them to a bare dice expression.
        if ((trimmed == "+0" || trimmed == "-0") && !bareDiceRegex.matches(current)) {
            // For example, appending '+0' to 'D6' with an empty join gives 'D6+0', while appending
            // it to '4' or 'D6+1' leaves the value as it was.
            return current
        }
        // An empty current value or the '-' placeholder is replaced outright, so no separator is
        // written before the first item.
        if (current.isEmpty() || current == "-") return valueToAdd

        // Existing items are split on commas only, whatever the join string is, then trimmed and
        // lowercased so the duplicate test ignores case and spacing.
        val existingItems = current.split(',')
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .toSet()
        val newItems = valueToAdd.split(',')
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
        // The append is skipped only when every new item is already present; if any item is new,
        // the whole valueToAdd is appended, so 'Leader' plus 'Leader, Scout' with ', ' gives
        // 'Leader, Leader, Scout'.
        if (newItems.isNotEmpty() && newItems.all { it in existingItems }) return current

        // An empty join concatenates directly, so 'D6' plus '+1' gives 'D6+1'.
        return if (join.isEmpty()) current + valueToAdd else current + join + valueToAdd
    }

    /**
     * Prepends valueToAdd before current using join as separator.
     * Returns [current] unchanged if [valueToAdd] is empty.
     *   prependWithJoin("Blessings", "♣", "") → "♣Blessings"
     */
    private fun prependWithJoin(current: String, valueToAdd: String, join: String): String {
        if (valueToAdd.isEmpty()) return current
        // As in appendWithJoin, an empty or '-' current value is replaced rather than joined to.
        if (current.isEmpty() || current == "-") return valueToAdd

        return if (join.isEmpty()) valueToAdd + current else valueToAdd + join + current
    }

    // Matches a value that is only a dice term, allowing surrounding spaces: ' 2D6 ' matches,
    // while 'D6+1' and '3' don't.
    private val bareDiceRegex = Regex("""^\s*\d*[dD]\d+\s*$""")

    /** Returns true if the value contains a dice expression like "D6", "2D6", or "d3". */
    private fun isDice(value: String): Boolean = value.contains(diceRegex)

    // Adds a whole delta to the number at position in a stat string and returns the edited string,
    // or null when that can't be done so the caller falls back to plain arithmetic. A number right
    // after a D is a dice size and is never changed; the delta is appended as a '+n' or '-n' term
    // instead, and only when that size is the last number in the value.
    private fun applyAtPosition(value: String, delta: Double, position: Int): String? {
        // Only whole deltas are handled: 1.0 becomes step 1, while 0.5 returns null.
        val step = delta.toInt().takeIf { it.toDouble() == delta } ?: return null
        val numbers = numberRegex.findAll(value).toList()
        // Negative positions count from the end, so -1 on '2D6+1' selects the 1; an index outside
        // the list returns null.
        val target = numbers.getOrNull(if (position < 0) numbers.size + position else position) ?: return null
        val start = target.range.first
        val before = value.getOrNull(start - 1)
        // The character just before the digits decides the case; at offset 0 getOrNull gives null,
        // which is treated as an unsigned number.
        if (before != 'D' && before != 'd') {
            val signed = before == '+' || before == '-'
            // A signed number with non-blank text before its sign is an addend of a larger
            // expression, like the '+1' in 'D6+1'; a leading sign, as in a lone '-1', is not.
            val isAddend = signed && value.substring(0, start - 1).isNotBlank()
            // The sign is folded in so the addition works on the real value: '-2' with step 3
            // gives next 1.
            val current = target.value.toInt() * (if (before == '-') -1 else 1)
            val next = current + step
            val from = if (signed) start - 1 else start
            // Addends keep an explicit sign and vanish at zero: 'D6+1' with step -1 gives 'D6',
            // with step -2 gives 'D6-1'. A leading '+' is kept for zero and up; an unsigned or
            // leading '-' number is written plainly, so '3+' at position 0 with step 1 gives '4+'.
            val replacement = if (isAddend) {
                if (next > 0) "+$next" else if (next < 0) next.toString() else ""
            } else if (before == '+') {
                if (next >= 0) "+$next" else next.toString()
            } else {
                next.toString()
            }
            // from starts at the sign when there is one, so the old sign is replaced together with
            // the digits and the rest of the string is kept.
            return value.substring(0, from) + replacement + value.substring(target.range.last + 1)
        }
        // The number follows a D (dice notation): append the delta instead of changing the number
        if (step == 0) {
            // A zero step on a dice size leaves the string as it is instead of appending '+0'.
            return value
        }
        // A term can only be appended after the final number, so a dice size followed by more
        // numbers, like the 6 in '2D6+1' at position 1, returns null.
        if (target != numbers.last()) {
            return null
        }
        // Trailing spaces are trimmed before the term is added: 'D6 ' with step -1 gives 'D6-1'.
        return value.trimEnd() + (if (step > 0) "+$step" else step.toString())
    }

    private fun isNotApplicable(value: String): Boolean {
        // The value is trimmed and uppercased before the lookup, so ' n/a ' and 'na' are
        // placeholders too; the dash entries are the hyphen, en dash and em dash.
        return setOf("N/A", "NA", "-", "\u2013", "\u2014").contains(value.trim().uppercase())
    }

    // Example: '2+' with floor '3' gives '3+', and '4+' with floor '3' stays '4+'. If either side
    // isn't an integer stat, the current value is returned unchanged.
    private fun applyFloor(current: String, floor: String): String {
        val (currentNum, suffix) = parseNumericStat(current)
        val floorNum = parseNumericStat(floor).first
        if (currentNum != null && floorNum != null) {
            val clamped = if (currentNum < floorNum) floorNum else currentNum
            return formatNumericStat(clamped, suffix)
        }
        return current
    }

    // Mirror of applyFloor with the comparison reversed; the result carries the current value's
    // suffix, never the ceiling's.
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
        // A replacement of 'true' or 'false' is read as a deletion: the found text is replaced by
        // an empty string.
        val with = if (replacement != "true" && replacement != "false") replacement else ""
        return if (find.isEmpty()) {
            // With no search text nothing is replaced; the replacement only fills a blank current
            // value, so ' ' with 'X' gives 'X' while 'A' stays 'A'.
            if (current.isBlank() && with.isNotEmpty()) with else current
        } else {
            // String.replace swaps every occurrence, matching case exactly.
            current.replace(find, with)
        }
    }

    private fun parseNumericStat(value: String): Pair<Int?, String?> {
        val trimmed = value.trim()
        // Accepts an optionally negative integer with at most one suffix character from +, -,
        // double quote or %: '2+' gives (2, '+'), '6"' gives (6, '"'), '-1' gives (-1, null), and
        // 'D6', '1.5' or '2++' give (null, null).
        val match = Regex("^(-?\\d+)([+\\-\"%]?)$").find(trimmed) ?: return Pair(null, null)
        val n = match.groupValues[1].toIntOrNull()
        val suffix = match.groupValues[2]
        return Pair(n, suffix.ifEmpty { null })
    }

    private fun formatNumericStat(number: Int, suffix: String?): String {
        return if (suffix.isNullOrEmpty()) number.toString() else "$number$suffix"
    }

    // toInt truncates toward zero, so the whole-number test compares the value with its
    // truncation: 4.0 is whole, -2.5 is not.
    private fun formatNumericResult(value: Double, suffix: String?): String {
        val asInt = value.toInt()
        val isWhole = value == asInt.toDouble()
        return if (isWhole) {
            formatNumericStat(asInt, suffix)
        } else {
            if (suffix.isNullOrEmpty()) value.toString() else "$value$suffix"
        }
    }

    // Builds the root selection's effective category entry ids. It starts from the root's own
    // category entry ids and runs four passes in order: root-entry-scoped category modifiers on
    // descendants, self or unscoped additions on the root's own entry, parent-scoped modifiers on
    // direct children, and model-scoped modifiers whose nearest model ancestor is the root. Later
    // passes can add or remove ids, so a later 'remove' undoes an earlier 'add'.
    fun resolveRootEntryCategories(
        rootSelection: SelectionVO,
        resources: RosterEditingResources,
        rosterContext: RosterVO? = null,
        force: ForceVO? = null
    ): Set<String> {
        // A LinkedHashSet keeps first-insertion order and ignores duplicates, so re-adding an id
        // already present doesn't move it; categories with an empty entryId are left out.
        val effective = LinkedHashSet<String>()
        rootSelection.categories?.forEach { cat ->
            val entryId = cat.entryId
            if (entryId.isNotEmpty()) {
                effective.add(entryId)
            }
        }
        // The root is passed as parentSelection with no ancestors and no self, so parent,
        // root-entry and unit scopes in conditions resolve to the root; without a roster a
        // default-constructed RosterVO is used, since RosterContext needs a non-null roster.
        val context = RosterContext(rosterContext ?: RosterVO(), force, rootSelection, resources)
        // Only the root's descendants are visited here, not the root's own entry; the handler
        // keeps root-entry-scoped, un-targeted category modifiers whose conditions hold.
        forEachDescendantEntryModifier(rootSelection, resources) { vo, modifier ->
            resolveRootEntryCategoriesForRootEntry(context, effective, vo, modifier)
        }
        // The self pass uses a copy with selfSelection set to the root, so 'self' scope conditions
        // look at the root's child selections.
        val selfContext = context.copy(selfSelection = rootSelection)
        // The root and all descendants are visited, but resolveRootEntryCategoriesForSelf acts
        // only for the root itself and only on 'add', checking the owning modifier group's
        // conditions first.
        forEachSelfAndDescendantEntryModifier(rootSelection, resources) { vo, modifier, group ->
            resolveRootEntryCategoriesForSelf(rootSelection, this, selfContext, effective, vo, modifier, group)
        }
        (rootSelection.selections ?: emptyList()).forEach { child ->
            val childEntry = resources.sharedSelectionEntries[child.entryId.substringAfterLast("::")]
                ?: return@forEach
            // Each direct child gets its own context as self while parentSelection stays the root,
            // so 'parent' scoped conditions count inside the root. Only children whose entryId
            // tail names a shared selection entry are considered; grandchildren are not.
            val childContext = context.copy(selfSelection = child)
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
        // Last pass: model-scoped, un-targeted category modifiers on descendants whose nearest
        // enclosing model is the root object itself. It can only act when the root's type is
        // 'model'; a nested model's own modifiers still qualify, but those of selections below
        // that nested model don't.
        forEachDescendantEntryModifierWithModelAncestor(rootSelection, resources) { vo, modifier, modelAncestor ->
            resolveRootEntryCategoriesForModel(rootSelection, this, context, effective, vo, modifier, modelAncestor)
        }
        return effective
    }

    // Resolves which category a 'set-primary' modifier makes primary for the root; the last
    // applicable one wins, and null means none applied. The passes run root-entry descendants
    // first, then model-ancestor descendants, then the root's own self or unscoped modifiers, so
    // the root's own entry has the final say. This order differs from resolveRootEntryCategories,
    // where the model pass runs last.
    fun resolveRootEntryPrimaryCategory(
        rootSelection: SelectionVO,
        resources: RosterEditingResources,
        rosterContext: RosterVO? = null,
        force: ForceVO? = null
    ): String? {
        val context = RosterContext(rosterContext ?: RosterVO(), force, rootSelection, resources)
        // A mutable holder shared by the three handlers; each applicable modifier overwrites
        // element, so the pass order decides the result.
        val winner = Ref.ObjectRef<String?>()
        forEachDescendantEntryModifier(rootSelection, resources) { vo, modifier ->
            resolveRootEntryPrimaryCategoryForRootEntry(context, winner, vo, modifier)
        }
        forEachDescendantEntryModifierWithModelAncestor(rootSelection, resources) { vo, modifier, modelAncestor ->
            resolveRootEntryPrimaryCategoryForModel(rootSelection, this, context, winner, vo, modifier, modelAncestor)
        }
        val selfContext = context.copy(selfSelection = rootSelection)
        // The self pass runs last with selfSelection set to the root, and a modifier's group
        // conditions are checked before its own.
        forEachSelfAndDescendantEntryModifier(rootSelection, resources) { vo, modifier, group ->
            resolveRootEntryPrimaryCategoryForSelf(rootSelection, this, selfContext, winner, vo, modifier, group)
        }
        return winner.element
    }

    /**
     * Calculates the effective value of a modifier considering repeats.
     */
    private fun calculateEffectiveModifierValue(modifier: ModifierVO, context: Any): Double {
        // A non-numeric value counts as 0.0, which makes the effective value 0 whatever the
        // repeats give.
        val baseValue = modifier.value.toDoubleOrNull() ?: 0.0

        // If there are no repeats, return the base value
        if (modifier.repeats.isNullOrEmpty()) {
            return baseValue
        }

        // Otherwise, calculate the multiplier from repeats and multiply
        val totalMultiplier = repeatMultiplier(modifier.repeats!!, context)
        val effectiveValue = baseValue * totalMultiplier

        ForcesLog.d("    [ModifierEvaluator] Effective modifier value: base=$baseValue, totalMultiplier=$totalMultiplier, effective=$effectiveValue")
        return effectiveValue
    }

    /**
     * Calculates the total multiplier from a list of repeats.
     * Each RepeatVO contributes: timesTriggered × repeats to the total multiplier.
     */
    fun repeatMultiplier(repeats: List<RepeatVO>, context: Any): Double {
        // Contributions are summed, not multiplied: two repeats that trigger 2 and 3 times with
        // repeats '1' give a multiplier of 5.
        var totalMultiplier = 0.0

        repeats.forEach { repeat ->
            val scope = repeat.scope
            val childId = repeat.childId.takeIf { it.isNotEmpty() }
            // The count uses the same scope rules as conditions; an empty childId becomes null,
            // which counts 0.
            val count = countSelectionsInScope(scope, childId, context, repeat.includeChildSelections == "true")
            // A missing or non-numeric repeat value or repeats count defaults to 1.0, so by
            // default each matching selection triggers once and adds 1.
            val repeatValue = repeat.value.toDoubleOrNull() ?: 1.0
            val repeatMultiplier = repeat.repeats.toDoubleOrNull() ?: 1.0

            // Example: 5 matching selections with value 2 trigger 2 times (5/2 truncated), or 3
            // times with roundUp 'true'; with repeats '2' that contributes 4 or 6.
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
            // 'always' and 'never' short-circuit before any field lookup, so partners are never
            // consulted for them.
            return true
        }
        if (condition.type == "never") {
            return false
        }

        // The field value is always a string: a count for 'selections', 'forces' and
        // 'associations', 'true' or 'false' for 'hidden', and a cost total for any other field.
        val actualValue = getFieldValue(condition.field, condition.scope, condition.childId, context)
        // A non-numeric expected value compares as 0.0.
        val expectedValue = condition.value.toDoubleOrNull() ?: 0.0

        // Sum the field values of the context and its attached partners.
        // With no partners this is the context's value alone.
        val partners = attachedPartnersFor(condition, context)
        // Partner values are added to the subject's: with atLeast 2, a unit counting 1 match plus
        // a partner counting 1 passes. Non-numeric field values, such as the 'true' or 'false'
        // from 'hidden', add 0.0.
        val actualAggregate = (actualValue.toDoubleOrNull() ?: 0.0) + partners
            .sumOf { getFieldValue(condition.field, condition.scope, condition.childId, it).toDoubleOrNull() ?: 0.0 }

        // Condition types are matched case-sensitively here, unlike the lowercase matching in
        // LocalConditionGroupSelections.matches.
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
                // An unrecognised condition type is false, so it blocks any modifier or AND group
                // that contains it.
                false
            }
        }

        ForcesLog.d("    [ModifierEvaluator] Condition: type=${condition.type}, field=${condition.field}, scope=${condition.scope}, childId=${condition.childId}, value=${condition.value}, actual=$actualValue, result=$result")
        return result
    }


    private fun evaluateConditionGroup(
        group: ConditionGroupVO,
        context: Any,
    ): Boolean {
        val hasConditions = !group.conditions.isNullOrEmpty()
        val hasNestedGroups = !group.conditionGroups.isNullOrEmpty()
        val hasLocalGroups = !group.localConditionGroups.isNullOrEmpty()
        // A group with no conditions, nested groups or local groups is satisfied whatever its
        // type, even 'not' or 'count'.
        if (!hasConditions && !hasNestedGroups && !hasLocalGroups) return true

        ForcesLog.d("  [ModifierEvaluator] Evaluating condition group: type=${group.type}, conditions=${group.conditions?.size ?: 0}, nestedGroups=${group.conditionGroups?.size ?: 0}, localGroups=${group.localConditionGroups?.size ?: 0}")

        // Results are collected in a fixed order, conditions, then nested groups, then local
        // groups, and every one is evaluated before combining, with no short-circuit.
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

        // Types are matched case-insensitively; an unknown or empty type makes the group true.
        return when (group.type.lowercase()) {
            "or" -> { val result = allResults.any { it }; ForcesLog.d("  [ModifierEvaluator] OR group results: $allResults → $result"); result }
            "and" -> { val result = allResults.all { it }; ForcesLog.d("  [ModifierEvaluator] AND group results: $allResults → $result"); result }
            "not" -> { val result = allResults.none { it }; ForcesLog.d("  [ModifierEvaluator] NOT group results: $allResults → $result"); result }
            "count" -> {
                // 'count' needs at least min true results, with min defaulting to 1: results true,
                // false, true with min '2' pass.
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
        // Only a null conditions list means always true; an empty list still runs the count, where
        // every candidate matches, so the candidate total is compared with the threshold.
        if (localGroup.conditions == null) return true
        val includeChildSelections = localGroup.includeChildSelections == "true"
        val includeChildForces = localGroup.includeChildForces == "true"
        // Both context types carry a force and a roster; any other context leaves them null, so
        // force and roster scopes see no selections.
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

        // 'self' takes only the self selection's descendants, not the self selection itself, and
        // ignores both include flags; for a CatalogueContext it is empty. Unknown scopes give no
        // candidates, so an 'atLeast 1' group fails and a 'lessThan 1' group passes.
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
        // Partners are only consulted when the condition sets traverseAssociationGroup to 'true',
        // the context is a RosterContext, the condition is on the selections field or is
        // instanceOf/notInstanceOf, and its scope is 'self' or 'root-entry'; in every other case
        // the condition sees only its own context.
        if (condition.traverseAssociationGroup != "true") return emptyList()
        val rosterContext = context as? RosterContext ?: return emptyList()
        if (condition.field != "selections" && condition.type != "instanceOf" && condition.type != "notInstanceOf") return emptyList()
        val subject = when (condition.scope.lowercase()) {
            "self", "root-entry" -> associationSubject(condition.scope, rosterContext)
            else -> null
        } ?: return emptyList()
        // Each partner becomes its own RosterContext with no parent, no ancestors and the partner
        // as self, so 'self' counts the partner's children and 'root-entry' falls back to the
        // partner itself through rootEntryOf.
        return SelectionAssociationCount.partners(subject, rosterContext.roster)
            .map { partner ->
                rosterContext.copy(
                    parentSelection = null,
                    ancestorSelections = emptyList(),
                    selfSelection = partner,
                )
            }
    }

    // Delegates to the shared matcher, so an empty targetId never matches in self scope.
    private fun selectionMatchesId(selection: SelectionVO, targetId: String): Boolean {
        return LocalConditionGroupSelections.selectionMatchesId(selection, targetId)
    }

    // Maps a scope name, case-insensitively, to the single selection it refers to; scopes without
    // a single subject, such as 'force' or 'roster', give null.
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

    // Ancestor chains are ordered root first, so the first ancestor is the root entry; with no
    // chain the parent and then self are used, so a top-level selection is its own root entry.
    private fun rootEntryOf(context: RosterContext): SelectionVO? {
        return context.ancestorSelections.firstOrNull()
            ?: context.parentSelection
            ?: context.selfSelection
    }

    // Searches self, then ancestors from nearest to farthest, for the first 'model' or 'unit'
    // type; parentSelection is not part of this search, unlike selfAndAncestors.
    private fun modelOrUnitOf(context: RosterContext): SelectionVO? {
        return (listOfNotNull(context.selfSelection) + context.ancestorSelections.asReversed())
            .firstOrNull { it.type == "model" || it.type == "unit" }
    }

    // Self first, then ancestors nearest-first, then the parent; duplicates removed by id.
    private fun selfAndAncestors(context: RosterContext): List<SelectionVO> {
        // distinctBy keeps the first occurrence, so when parentSelection is also the last ancestor
        // it keeps the ancestor's place; selections that share an id collapse into one.
        return (listOfNotNull(context.selfSelection) +
            context.ancestorSelections.asReversed() +
            listOfNotNull(context.parentSelection))
            .distinctBy { it.id }
    }

    // Falls back to the root entry when nothing is typed 'unit', so unit scope still has a subject
    // in a tree with no unit-typed selection.
    private fun unitOf(context: RosterContext): SelectionVO? {
        return selfAndAncestors(context).firstOrNull { it.type == "unit" } ?: rootEntryOf(context)
    }

    // No fallback: with no 'model' selection in the chain, model scope counts 0.
    private fun modelOf(context: RosterContext): SelectionVO? {
        return selfAndAncestors(context).firstOrNull { it.type == "model" }
    }

    // The four fields with a special meaning are handled first; each branch returns a string that
    // evaluateCondition parses as a number.
    private fun getFieldValue(field: String, scope: String, childId: String?, context: Any): String {
        when (field) {
            "selections" -> return countSelectionsInScope(scope, childId, context).toString()
            "forces" -> return countForcesInScope(scope, childId, context).toString()
            "hidden" -> return if (childId != null && countSelectionsInScope(scope, childId, context) > 0) "false" else "true"
            "associations" -> {
                // Association counts need a RosterContext, a subject for the scope and a child id;
                // missing any of them gives '0'.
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
        // Scope names are lowercased; 'parent', 'ancestor' and 'force' all total over the
        // context's force, 'self' totals over the self selection's tree, and any other scope
        // totals 0.0.
        val total = when (scope.lowercase()) {
            "parent" -> CostFieldTotals.inForce(forceVO, field)
            "ancestor" -> CostFieldTotals.inForce(forceVO, field)
            "roster" -> CostFieldTotals.inRoster(rosterVO, field)
            "self" -> CostFieldTotals.inSelectionTree((context as? RosterContext)?.selfSelection, field)
            "force" -> CostFieldTotals.inForce(forceVO, field)
            else -> 0.0
        }
        return total.toString()
    }

    // Forces are only counted in 'roster' scope, and only the roster's top-level forces, matched
    // when their entryId contains forceId; every other scope gives 0.
    private fun countForcesInScope(scope: String, forceId: String?, context: Any): Int {
        if (forceId == null) return 0
        if (scope.lowercase() != "roster") return 0
        return when (context) {
            is CatalogueContext -> context.roster?.forces?.count { force -> force.entryId.contains(forceId) } ?: 0
            is RosterContext -> context.roster.forces?.count { force -> force.entryId.contains(forceId) } ?: 0
            else -> 0
        }
    }


    /**
     * Count selections of a specific child entry in a given scope
     *
     * @param scope The BattleScribe scope (parent, unit, model, force, roster) or an entryId
     * @param childId The entryId of the child to count
     * @param context The context object (RosterContext or CatalogueContext)
     * @param includeChildSelections Not used by the counting below
     * @return Count of matching selections
     */
    private fun countSelectionsInScope(
        scope: String,
        childId: String?,
        context: Any,
        includeChildSelections: Boolean = true
    ): Int {
        // Without a child id nothing can match, so every scope counts 0; repeats with an empty
        // childId reach this path.
        if (childId == null) {
            ForcesLog.d("    [ModifierEvaluator] countSelectionsInScope: childId is null, returning 0")
            return 0
        }

        // Scope names are compared in lowercase; any name not listed is treated as an entry id in
        // the final branch.
        return when (scope.lowercase()) {
            "parent" -> {
                val result = when (context) {
                    is RosterContext -> {
                        // For top-level units (no parentSelection, self listed among the force's
                        // selections), the parent IS the force: count its top-level selections.
                        // Otherwise count in the immediate parentSelection.
                        val self = context.selfSelection
                        // Top-level detection compares by identity (===) against the force's own
                        // selections, so an equal but distinct copy of self isn't recognised as
                        // top-level.
                        val isTopLevelUnit = context.parentSelection == null &&
                                              self != null &&
                                              context.force?.selections?.any { it === self } == true

                        val count = if (isTopLevelUnit) {
                            // force is non-null here because isTopLevelUnit only holds when
                            // force.selections contained self. The count covers every top-level
                            // selection of the force and all nested selections, self included.
                            countSelectionsInForce(context.force!!, childId)
                        } else {
                            // With a parent selection, the count includes the parent itself when
                            // it matches, because countSelectionsInSelection also checks the node
                            // it starts from.
                            context.parentSelection?.let { countSelectionsInSelection(it, childId) } ?: 0
                        }
                        ForcesLog.d("    [ModifierEvaluator] Parent scope (RosterContext): childId=$childId, parentIsForce=$isTopLevelUnit, count=$count")
                        count
                    }
                    is CatalogueContext -> {
                        // CatalogueContext fallback — no unit is selected yet, so there is no real
                        // parent: count from the force, or 0 if there is none
                        val count = context.force?.let { countSelectionsInForce(it, childId) } ?: 0
                        // A catalogue context has no parent selection yet, so parent scope counts
                        // the whole force's selection trees.
                        ForcesLog.d("    [ModifierEvaluator] Parent scope (CatalogueContext fallback to force): childId=$childId, count=$count, hasForce=${context.force != null}")
                        count
                    }
                    else -> {
                        ForcesLog.d("    [ModifierEvaluator] Parent scope: Unknown context type, returning 0")
                        0
                    }
                }
                result
            }
            "roster" -> {
                // Roster scope counts across every force and sub-force; a CatalogueContext without
                // a roster counts 0.
                val result = when (context) {
                    is CatalogueContext -> {
                        // CatalogueContext — during configuration, no unit is selected yet but roster might exist
                        val count = context.roster?.let { countSelectionsInRoster(it, childId) } ?: 0
                        ForcesLog.d("    [ModifierEvaluator] Roster scope (CatalogueContext): childId=$childId, count=$count, hasRoster=${context.roster != null}")
                        count
                    }
                    is RosterContext -> {
                        // RosterContext — normal roster search
                        val count = countSelectionsInRoster(context.roster, childId)
                        ForcesLog.d("    [ModifierEvaluator] Roster scope (RosterContext): childId=$childId, count=$count")
                        count
                    }
                    else -> {
                        ForcesLog.d("    [ModifierEvaluator] Roster scope: Unknown context type, returning 0")
                        0
                    }
                }
                result
            }
            "force" -> {
                // Force scope counts only the context force's own selection trees, not its
                // sub-forces, for either context type.
                val result = when (context) {
                    is RosterContext -> {
                        // RosterContext — normal force search
                        val count = context.force?.let { countSelectionsInForce(it, childId) } ?: 0
                        ForcesLog.d("    [ModifierEvaluator] Force scope (RosterContext): childId=$childId, count=$count")
                        count
                    }
                    is CatalogueContext -> {
                        // CatalogueContext — during configuration, no unit is selected yet but force might exist
                        val count = context.force?.let { countSelectionsInForce(it, childId) } ?: 0
                        ForcesLog.d("    [ModifierEvaluator] Force scope (CatalogueContext): childId=$childId, count=$count, hasForce=${context.force != null}")
                        count
                    }
                    else -> {
                        ForcesLog.d("    [ModifierEvaluator] Force scope: Unknown context type, returning 0")
                        0
                    }
                }
                result
            }
            "self" -> {
                // Self scope counts matches among self's child selections and below, never self; a
                // missing self or a non-roster context gives 0.
                val result = if (context is RosterContext) {
                    val self = context.selfSelection
                    // Sum the matches found in each of self's own selections
                    val count = self?.selections?.sumOf { sel -> countSelectionsInSelection(sel, childId) } ?: 0
                    ForcesLog.d("    [ModifierEvaluator] Self scope (RosterContext): childId=$childId, self=${self?.name}, count=$count")
                    count
                } else {
                    // CatalogueContext — during configuration, no unit is selected yet
                    ForcesLog.d("    [ModifierEvaluator] Self scope: returning 0 (unit not selected yet)")
                    0
                }
                result
            }
            "unit" -> {
                // Unit scope counts inside the subject from unitOf, including that subject itself
                // when it matches childId.
                val unit = (context as? RosterContext)?.let { unitOf(it) }
                val count = unit?.let { countSelectionsInSelection(it, childId) } ?: 0
                ForcesLog.d("    [ModifierEvaluator] Unit scope: childId=$childId, count=$count")
                count
            }
            "model-or-unit" -> {
                // Count in the nearest model or unit found by modelOrUnitOf
                val mou = (context as? RosterContext)?.let { modelOrUnitOf(it) }
                val count = mou?.let { countSelectionsInSelection(it, childId) } ?: 0
                ForcesLog.d("    [ModifierEvaluator] Model-or-unit scope: childId=$childId, count=$count")
                count
            }
            "model" -> {
                // Model scope counts inside the nearest 'model' selection among self, ancestors
                // and parent; none found gives 0.
                val model = (context as? RosterContext)?.let { modelOf(it) }
                val count = model?.let { countSelectionsInSelection(it, childId) } ?: 0
                ForcesLog.d("    [ModifierEvaluator] Model scope: childId=$childId, count=$count")
                count
            }
            "root-entry" -> {
                val result = if (context is RosterContext) {
                    // rootEntryOf picks the first ancestor, then the parent, then self; the count
                    // includes the root entry itself when it matches.
                    val rootEntry = rootEntryOf(context)
                    val count = rootEntry?.let { countSelectionsInSelection(it, childId) } ?: 0
                    ForcesLog.d("    [ModifierEvaluator] Root-entry scope (RosterContext): childId=$childId, count=$count")
                    count
                } else {
                    ForcesLog.d("    [ModifierEvaluator] Root-entry scope: Unknown context type, returning 0")
                    0
                }
                result
            }
            "upgrade" -> {
                // ancestorSelections run root first, so lastOrNull returns the deepest
                // upgrade-typed ancestor; self and parentSelection are not considered.
                val result = if (context is RosterContext) {
                    // Upgrade scope: count inside the nearest ancestor selection of type "upgrade"
                    val upgradeAncestor = context.ancestorSelections.lastOrNull { it.type == "upgrade" }
                    val count = upgradeAncestor?.let { countSelectionsInSelection(it, childId) } ?: 0
                    ForcesLog.d("    [ModifierEvaluator] Upgrade scope (RosterContext): childId=$childId, upgradeAncestor=${upgradeAncestor?.name}, count=$count")
                    count
                } else {
                    ForcesLog.d("    [ModifierEvaluator] Upgrade scope: Unknown context type, returning 0")
                    0
                }
                result
            }
            "primary-catalogue" -> {
                val result = when (context) {
                    is CatalogueContext -> {
                        // This scope tests identity rather than counting: it gives 1 when the
                        // primary catalogue id equals childId and 0 otherwise, including when no
                        // catalogue is loaded.
                        val primaryCatalogue = context.resources.catalogue
                        val catalogueId = primaryCatalogue?.id
                        val count = if (catalogueId == childId) 1 else 0
                        ForcesLog.d("    [ModifierEvaluator] Primary-catalogue scope: childId=$childId, catalogueId=$catalogueId, primaryMatches=${catalogueId == childId}, count=$count")
                        count
                    }
                    is RosterContext -> {
                        val primaryCatalogue = context.resources.catalogue
                        val catalogueId = primaryCatalogue?.id
                        val count = if (catalogueId == childId) 1 else 0
                        ForcesLog.d("    [ModifierEvaluator] Primary-catalogue scope (RosterContext): childId=$childId, catalogueId=$catalogueId, primaryMatches=${catalogueId == childId}, count=$count")
                        count
                    }
                    else -> {
                        ForcesLog.d("    [ModifierEvaluator] Primary-catalogue scope: Unknown context type, returning 0")
                        0
                    }
                }
                result
            }
            else -> {
                // Entry-ID Scope: scope is a GUID (entryId of a specific unit/upgrade)
                // Search upward in selection tree for the entry matching this scope
                val result = if (context is RosterContext) {
                    // Try to find an ancestor selection with matching entryId
                    var count = 0
                    val parentEntry = context.parentSelection
                    // In any other scope the scope string is an entry id: the first selection
                    // among self, ancestors (nearest first) and parent whose entryId equals or
                    // contains it becomes the place to count in.
                    val allAncestors = selfAndAncestors(context)

                    // First, search in self and ancestors for matching entryId
                    val matchingEntry = allAncestors.firstOrNull { it.entryId == scope || it.entryId.contains(scope) }

                    if (matchingEntry != null) {
                        count = countSelectionsInSelection(matchingEntry, childId)
                    } else if (parentEntry != null && (parentEntry.entryId == scope || parentEntry.entryId.contains(scope))) {
                        // Check if scope references the parent
                        count = countSelectionsInSelection(parentEntry, childId)
                    } else {
                        // Search from force level for the entry by matching entryId
                        context.force?.selections?.firstOrNull { it.entryId == scope || it.entryId.contains(scope) }?.let {
                            // Failing that, only the force's top-level selections are searched for
                            // the scope entry, and the first match is used.
                            count = countSelectionsInSelection(it, childId)
                        }
                    }

                    ForcesLog.d("    [ModifierEvaluator] Entry-ID scope '$scope' (RosterContext): childId=$childId, count=$count")
                    count
                } else {
                    ForcesLog.d("    [ModifierEvaluator] Unknown scope: $scope, returning 0")
                    0
                }
                result
            }
        }
    }

    /**
     * Count all matches in a roster (recursively searches forces and their selections)
     */
    private fun countSelectionsInRoster(roster: com.selvivia.bsparse.vo.rosters.RosterVO, childId: String): Int {
        // Sums over every top-level force; countForceAndItsSelections descends into sub-forces.
        var count = 0

        // Recursively search all forces in the roster
        roster.forces?.forEach { force ->
            count += countForceAndItsSelections(force, childId)
        }

        return count
    }

    /**
     * Count matches for a force and ALL its descendant forces (including selections, recursively).
     *
     * Used for RosterScope (`scope="roster"`). The roster scope counts selections anywhere in
     * the roster — including inside sub-forces nested under the main force.
     * [countSelectionsInForce] does not include sub-force selections, so this recurses into
     * them separately.
     */
    private fun countForceAndItsSelections(force: ForceVO, childId: String): Int {
        var count = 0
        // A force matches only by exact entryId and counts 1, unlike selections, which also match
        // by substring and count their number.
        if (force.entryId == childId) count++
        count += countSelectionsInForce(force, childId)
        force.forces?.forEach { subForce ->
            count += countForceAndItsSelections(subForce, childId)
        }
        return count
    }

    /**
     * Count selections in a force's own selections
     */
    private fun countSelectionsInForce(force: com.selvivia.bsparse.vo.ForceVO, childId: String): Int {
        var count = 0
        force.selections?.forEach { selection ->
            count += countSelectionsInSelection(selection, childId)
        }
        return count
    }


    /**
     * Counts [selection] (by its number, or 1 when the number isn't numeric) when it matches [childId]
     * by id, entry id, category, entry group or the "model" type, plus every matching nested selection.
     */
    private fun countSelectionsInSelection(selection: SelectionVO, childId: String): Int {
        // Example: a selection of entry X with number '5' holding a nested X with number '2'
        // counts 7 for childId X; a non-numeric or empty number counts as 1.
        var count = 0
        // Contains-matching lets childId match any `::`-separated part of a compound entryId, and
        // also any entryId that has childId as a substring.
        val matchesId = selection.id == childId ||
            selection.entryId == childId ||
            selection.entryId.contains(childId)
        // The literal childId 'model' counts every selection typed 'model', alongside normal id
        // matching.
        val matchesModelType = childId == "model" && selection.type == "model"
        val matchesCategory = selection.categories?.any { cat ->
            cat.entryId == childId || cat.id == childId
        } ?: false
        // Membership of an entry group counts too, compared the same way (exact or substring).
        val matchesGroup = selection.entryGroupId?.let {
            it == childId || it.contains(childId)
        } ?: false
        val isMatch = matchesId || matchesCategory || matchesGroup || matchesModelType
        if (isMatch) {
            val selectionCount = selection.number.toIntOrNull() ?: 1
            count += selectionCount
        }
        // Nested selections are counted whether or not this selection matched.
        selection.selections?.forEach { nested ->
            count += countSelectionsInSelection(nested, childId)
        }
        return count
    }

    /**
     * Checks whether [targetId] is present in [scope] for the given context. Force, ancestor, self and
     * parent scopes have dedicated checks; otherwise falls back to counting selections in the scope.
     */
    private fun checkInstanceOf(targetId: String, scope: String, context: Any): Boolean {
        // Force scope first checks the force's own entryId exactly; if that fails it falls through
        // to counting matching selections in the force.
        if (scope == "force") {
            when (context) {
                is CatalogueContext -> {
                    val force = context.force
                    if (force != null && force.entryId == targetId) {
                        ForcesLog.d(
                            "    [ModifierEvaluator] checkInstanceOf: targetId=$targetId, scope=$scope, " +
                                "force.entryId=${force.entryId}, result=true (CatalogueContext force type match)"
                        )
                        return true
                    }
                }
                is RosterContext -> {
                    val force = context.force
                    if (force != null && force.entryId == targetId) {
                        ForcesLog.d(
                            "    [ModifierEvaluator] checkInstanceOf: targetId=$targetId, scope=$scope, " +
                                "force.entryId=${force.entryId}, result=true (RosterContext force type match)"
                        )
                        return true
                    }
                }
                else -> {}
            }
        }
        // Ancestor scope matches on ancestor selections' category entry ids, then on the force's
        // entryId, and returns without counting selections.
        if (scope == "ancestor") {
            if (context is RosterContext) {
                for (ancestor in context.ancestorSelections) {
                    if (ancestor.categories?.any { it.entryId == targetId } == true) {
                        ForcesLog.d(
                            "    [ModifierEvaluator] checkInstanceOf: targetId=$targetId, scope=$scope, " +
                                "result=true (ancestor selection category match)"
                        )
                        return true
                    }
                }
            }
            val force = when (context) {
                is CatalogueContext -> context.force
                is RosterContext -> context.force
                else -> null
            }
            val result = force?.entryId == targetId
            ForcesLog.d(
                "    [ModifierEvaluator] checkInstanceOf: targetId=$targetId, scope=$scope, " +
                    "force.entryId=${force?.entryId}, result=$result (ancestor scope)"
            )
            return result
        }
        // Self scope never falls back to counting: a CatalogueContext checks only the entry's own
        // category ids, and a RosterContext runs selectionMatchesId on self (id, entryId or a
        // substring of it, or a category).
        if (scope == "self") {
            val result = when (context) {
                is CatalogueContext -> context.entryCategoryIds.contains(targetId)
                is RosterContext -> context.selfSelection?.let { selectionMatchesId(it, targetId) } ?: false
                else -> false
            }
            ForcesLog.d(
                "    [ModifierEvaluator] checkInstanceOf: targetId=$targetId, scope=$scope, " +
                    "result=$result (self scope)"
            )
            return result
        }
        // For parent scope, a selection with no parent selection, and any catalogue entry, treats
        // the force as its parent and matches the force's entryId exactly.
        if (scope == "parent") {
            // A roster selection without a parent selection sits directly under the force.
            val parentIsForce = when (context) {
                is RosterContext -> context.parentSelection == null
                is CatalogueContext -> true
                else -> false
            }
            if (parentIsForce) {
                val force = when (context) {
                    is CatalogueContext -> context.force
                    is RosterContext -> context.force
                    else -> null
                }
                if (force != null && force.entryId == targetId) {
                    ForcesLog.d(
                        "    [ModifierEvaluator] checkInstanceOf: targetId=$targetId, scope=$scope, " +
                            "force.entryId=${force.entryId}, result=true (force-root selection: parent is the force)"
                    )
                    return true
                }
            }
            // A catalogue entry also counts the primary catalogue, the force's catalogue or any
            // linked catalogue as its parent, each compared by id.
            if (context is CatalogueContext) {
                val catalogueId = context.resources.catalogue?.id
                val forceCatalogueId = context.force?.catalogueId
                if (catalogueId == targetId || forceCatalogueId == targetId) {
                    ForcesLog.d(
                        "    [ModifierEvaluator] checkInstanceOf: targetId=$targetId, scope=$scope, " +
                            "catalogueId=$catalogueId, forceCatalogueId=$forceCatalogueId, " +
                            "result=true (parent catalogue match)"
                    )
                    return true
                }
                if (context.resources.linked.any { it.id == targetId }) {
                    ForcesLog.d(
                        "    [ModifierEvaluator] checkInstanceOf: targetId=$targetId, scope=$scope, " +
                            "result=true (parent linked catalogue match)"
                    )
                    return true
                }
            }
        }
        // The remaining scopes, and force or parent checks that didn't match above, count
        // selections; for parent scope in a roster this includes the parent selection itself, so a
        // parent whose own entry is targetId counts.
        val count = countSelectionsInScope(scope, targetId, context)
        val result = count > 0
        ForcesLog.d(
            "    [ModifierEvaluator] checkInstanceOf: targetId=$targetId, scope=$scope, " +
                "count=$count, result=$result"
        )
        return result
    }

    /**
     * Resolve a characteristic value for a profile by applying modifiers in this order:
     *
     * 1. Base characteristic value from the profile (empty for "annotation")
     * 2. Modifiers directly on the profile
     * 3. Modifier groups on the profile
     * 4. Entry-scoped modifiers on the entry and every descendant selection
     * 5. Force-scoped modifiers (only when [force] is provided)
     * 6. Upgrade-ancestor-scoped modifiers
     * 7. Parent-scoped modifiers
     * 8. Model-ancestor-scoped modifiers
     * 9. Model-or-unit-ancestor-scoped modifiers
     * 10. Self/descendant modifiers and their modifier groups
     * 11. Leader attachment: if [rosterContext] is provided, apply modifiers contributed by
     *     leader selections attached to [rootSelection]
     *
     * Returns "" when no matching profile or characteristic is found. Modifiers whose
     * conditions don't currently hold are filtered out by [shouldApplyModifier].
     */
    fun resolveProfileCharacteristic(
        rootSelection: SelectionVO,
        profileTypeName: String,
        characteristicTypeId: String,
        resources: RosterEditingResources,
        rosterContext: RosterVO? = null,
        force: ForceVO? = null,
        targetSelection: SelectionVO? = null,
        targetProfile: ProfileVO? = null
    ): String {
        // targetSelection lets a caller resolve a profile on a nested selection while modifiers
        // are still gathered from rootSelection's tree.
        val target = targetSelection ?: rootSelection
        // An explicit targetProfile wins; otherwise the first profile of the target whose typeName
        // matches is used, and none gives ''.
        val baseProfile = targetProfile
            ?: target.profiles?.firstOrNull { it.typeName == profileTypeName }
            ?: return ""
        // The 'annotation' field has no characteristic, so it starts from '' and is built only
        // from modifiers; for any other id a missing characteristic returns '' without applying
        // anything.
        val baseValue = if (characteristicTypeId == "annotation") {
            ""
        } else {
            baseProfile.characteristicList
                .firstOrNull { it.typeId == characteristicTypeId }
                ?.value() ?: return ""
        }

        // Chain from rootSelection down to the target's parent, used as ancestorSelections; empty
        // when the target is the root or isn't found below it.
        val ancestorChain = if (target !== rootSelection) {
            findAncestorChain(rootSelection, target)
        } else {
            emptyList()
        }

        // The shared context has the root as parentSelection and no selfSelection; phases that
        // need a different self or parent derive copies from it.
        val context = RosterContext(
            rosterContext ?: RosterVO(),
            force,
            rootSelection,
            resources,
            ancestorChain
        )

        // Every phase feeds its result into the next, so order matters: a base '4' with a profile
        // increment of 1 and then a force-scoped multiply by 2 gives '10', where the reverse order
        // would give '9'.
        var current = baseValue

        // Profile-level modifiers and modifier groups, evaluated with the target selection as parent.
        val profileContext = context.copy(parentSelection = target)
        // Profile modifiers are matched by field alone; affects isn't checked because they sit on
        // the chosen profile. They run with the target as parentSelection.
        baseProfile.modifiers?.forEach { modifier ->
            if (modifier.field == characteristicTypeId &&
                shouldApplyModifier(modifier, profileContext)
            ) {
                current = applyModifierToValue(modifier, current, profileContext)
            }
        }
        // A profile modifier group gates all its modifiers, and each modifier's own conditions
        // must still hold.
        baseProfile.modifierGroups?.forEach { group ->
            if (shouldApplyModifierGroup(group, profileContext)) {
                group.modifiers?.forEach { modifier ->
                    if (modifier.field == characteristicTypeId &&
                        shouldApplyModifier(modifier, profileContext)
                    ) {
                        current = applyModifierToValue(modifier, current, profileContext)
                    }
                }
            }
        }

        // Entry-scoped modifiers from the root and every descendant.
        forEachDescendantEntryModifier(rootSelection, resources) { _, modifier ->
            if (affectsTargetsProfile(modifier.affects, profileTypeName, target, true) &&
                modifier.field == characteristicTypeId &&
                shouldApplyModifier(modifier, context)
            ) {
                // Passing true to affectsTargetsProfile means only affects paths containing an
                // 'associations' segment pass in this phase; the root's own entry is not visited,
                // only its descendants.
                current = applyModifierToValue(modifier, current, context)
            }
        }

        // Force-scoped modifiers.
        if (force != null) {
            // The cached index is keyed by field, so only force-scoped, targeted modifiers for
            // this characteristic are looked up; affects is checked without the associations flag,
            // so paths through associations are rejected here.
            forceScopeModifiersByField(force, resources)[characteristicTypeId]?.forEach { modifier ->
                if (affectsTargetsProfile(modifier.affects, profileTypeName, target) &&
                    shouldApplyModifier(modifier, context)
                ) {
                    current = applyModifierToValue(modifier, current, context)
                }
            }
        }

        // Modifiers driven by an upgrade ancestor.
        forEachDescendantEntryModifierWithUpgradeAncestor(rootSelection, resources) { source, modifier, _ ->
            if (affectsTargetsProfile(modifier.affects, profileTypeName, target, true) &&
                modifier.field == characteristicTypeId &&
                shouldApplyModifier(modifier, context.copy(selfSelection = source))
            ) {
                // The modifier's host becomes selfSelection for both the check and the
                // application, so self-scoped conditions and repeats look at the host's children.
                // Only hosts strictly below an upgrade-typed selection beneath the root are
                // forwarded.
                current = applyModifierToValue(modifier, current, context.copy(selfSelection = source))
            }
        }

        // Modifiers driven by a parent selection.
        forEachDescendantEntryModifierWithParent(rootSelection, resources) { source, modifier, parent ->
            if (affectsTargetsProfile(modifier.affects, profileTypeName, target, true) &&
                modifier.field == characteristicTypeId &&
                shouldApplyModifier(modifier, context.copy(selfSelection = source, parentSelection = parent))
            ) {
                // Both self and parent are replaced: the host as self and its immediate tree
                // parent, which is the root for direct children, as parentSelection.
                current = applyModifierToValue(modifier, current, context.copy(selfSelection = source, parentSelection = parent))
            }
        }

        // Modifiers driven by a Model ancestor.
        forEachDescendantEntryModifierWithModelAncestor(rootSelection, resources) { _, modifier, _ ->
            if (affectsTargetsProfile(modifier.affects, profileTypeName, target) &&
                modifier.field == characteristicTypeId &&
                shouldApplyModifier(modifier, context)
            ) {
                // The model and model-or-unit phases use the root-based context unchanged; only
                // hosts with a matching ancestor, where the root counts when its type fits, are
                // forwarded.
                current = applyModifierToValue(modifier, current, context)
            }
        }

        // Modifiers driven by a Model-or-Unit ancestor.
        forEachDescendantEntryModifierWithModelOrUnitAncestor(rootSelection, resources) { _, modifier, _ ->
            if (affectsTargetsProfile(modifier.affects, profileTypeName, target) &&
                modifier.field == characteristicTypeId &&
                shouldApplyModifier(modifier, context)
            ) {
                current = applyModifierToValue(modifier, current, context)
            }
        }

        // Self/descendant modifiers and their modifier groups.
        forEachSelfAndDescendantEntryModifier(rootSelection, resources) { source, modifier, parentGroup ->
            val sourceContext = RosterContext(
                rosterContext ?: RosterVO(),
                force,
                source,
                resources,
                if (source !== rootSelection) findAncestorChain(rootSelection, source) else emptyList()
            )
            // Here the host is passed as parentSelection (the third argument) with selfSelection
            // left null, plus its ancestor chain from the root; a modifier inside a group also
            // needs the group's conditions to hold.
            if (affectsTargetsProfile(modifier.affects, profileTypeName, target) &&
                modifier.field == characteristicTypeId &&
                shouldApplyModifier(modifier, sourceContext) &&
                (parentGroup == null || shouldApplyModifierGroup(parentGroup, sourceContext))
            ) {
                current = applyModifierToValue(modifier, current, sourceContext)
            }
        }

        // Leader attachments: apply modifiers contributed by every leader attached to this unit.
        if (rosterContext != null) {
            // Leader contributions need a real roster; each leader's own entry and all its
            // descendants are visited, with the same host-as-parent context shape as the previous
            // phase.
            leadersOf(rootSelection, rosterContext).forEach { leader ->
                forEachSelfAndDescendantEntryModifier(leader, resources) { source, modifier, _ ->
                    val leaderContext = RosterContext(
                        rosterContext,
                        force,
                        source,
                        resources,
                        if (source !== leader) findAncestorChain(leader, source) else emptyList()
                    )
                    // Leader modifiers must reach the target through 'associations' (viaLeader
                    // true); a direct affects path is rejected in this phase.
                    if (affectsTargetsProfile(modifier.affects, profileTypeName, target, true) &&
                        modifier.field == characteristicTypeId &&
                        shouldApplyModifier(modifier, leaderContext)
                    ) {
                        current = applyModifierToValue(modifier, current, leaderContext)
                    }
                }
            }
        }

        return current
    }


    /**
     * Selections linked to [unit] via [SelectionVO.attached], [SelectionVO.associations]
     * or the unit's incoming associations.
     */
    private fun leadersOf(unit: SelectionVO, roster: RosterVO): List<SelectionVO> {
        // Ids of selections that declare an association into this unit, blank ones dropped; a set
        // keeps the membership test per candidate cheap.
        val incoming = unit.incomingAssociations
            ?.mapNotNull { a -> a.from.takeIf { it.isNotBlank() } }
            .orEmpty()
            .toSet()
        // Candidates are the top-level selections of every force and sub-force, child selections
        // excluded. A candidate qualifies when it is attached to the unit, has an association
        // whose 'to' is the unit's id, or appears among the unit's incoming associations; the unit
        // itself is excluded by identity.
        return LocalConditionGroupSelections.inRoster(roster, false, true)
            .filter { candidate ->
                candidate !== unit &&
                    (
                        candidate.attached == unit.id ||
                            candidate.associations?.any { it.to == unit.id } == true ||
                            candidate.id in incoming
                        )
            }
    }

    private fun forEachSelfAndDescendantEntryModifier(rootSelection: SelectionVO,
                                                      resources: RosterEditingResources,
                                                      block: (SelectionVO, ModifierVO, ModifierGroupVO?) -> Unit) {
        // The root itself is visited too, which is what separates this from
        // forEachDescendantEntryModifier.
        visitSelfAndDescendantEntryModifiers(resources, block, rootSelection)
    }

    private fun forEachDescendantEntryModifierWithUpgradeAncestor(
        rootSelection: SelectionVO,
        resources: RosterEditingResources,
        block: (SelectionVO, ModifierVO, SelectionVO) -> Unit
    ) {
        // Each child starts with no upgrade ancestor, so the root never counts as one; the adapter
        // drops modifiers whose upgrade ancestor is null.
        rootSelection.selections?.forEach { child ->
            visitDescendantEntryModifiersWithUpgradeAncestor(resources, { h, m, a -> a?.let { block(h, m, it) } }, child, null)
        }
    }

    private fun forEachDescendantEntryModifierWithModelAncestor(
        rootSelection: SelectionVO,
        resources: RosterEditingResources,
        block: (SelectionVO, ModifierVO, SelectionVO) -> Unit
    ) {
        // The root is the model ancestor of its children only when its type is 'model'; otherwise
        // modifiers above the first nested model are dropped.
        val rootModelAncestor = rootSelection.takeIf { it.type == "model" }
        rootSelection.selections?.forEach { child ->
            visitDescendantEntryModifiersWithModelAncestor(resources, { h, m, a -> a?.let { block(h, m, it) } }, child, rootModelAncestor)
        }
    }

    private fun forEachDescendantEntryModifierWithModelOrUnitAncestor(
        rootSelection: SelectionVO,
        resources: RosterEditingResources,
        block: (SelectionVO, ModifierVO, SelectionVO) -> Unit
    ) {
        // Same rule for model-or-unit: a root typed 'model' or 'unit' is the starting ancestor.
        val rootModelOrUnitAncestor = rootSelection
            .takeIf { it.type == "model" || it.type == "unit" }
        rootSelection.selections?.forEach { child ->
            visitDescendantEntryModifiersWithModelOrUnitAncestor(
                resources,
                { h, m, a -> a?.let { block(h, m, it) } },
                child,
                rootModelOrUnitAncestor
            )
        }
    }

    private fun forEachDescendantEntryModifierWithParent(
        rootSelection: SelectionVO,
        resources: RosterEditingResources,
        block: (SelectionVO, ModifierVO, SelectionVO) -> Unit
    ) {
        // Direct children are paired with the root as parent and the visitor passes each selection
        // as the parent of its own children, so the parent given to block is never null.
        rootSelection.selections?.forEach { child ->
            visitDescendantEntryModifiersWithParent(resources, { h, m, a -> a?.let { block(h, m, it) } }, child, rootSelection)
        }
    }

    // Depth-first search by identity: for a root R with child A holding target T it returns [R,
    // A]; it returns an empty list when the target is the root or isn't in the tree.
    private fun findAncestorChain(root: SelectionVO, target: SelectionVO): List<SelectionVO> {
        if (root === target) return emptyList()
        for (child in root.selections.orEmpty()) {
            if (child === target) return listOf(root)
            val sub = findAncestorChain(child, target)
            if (sub.isNotEmpty()) return listOf(root) + sub
        }
        return emptyList()
    }

    /**
     * True when [target] is the upgrade anchor itself or any selection nested under it.
     */
    private fun isTargetInUpgradeAncestorTree(target: SelectionVO, upgradeAncestor: SelectionVO): Boolean {
        if (target === upgradeAncestor) return true
        if (target.id == upgradeAncestor.id && target.id.isNotEmpty()) return true
        for (child in upgradeAncestor.selections.orEmpty()) {
            if (containsSelectionInTree(child, target)) return true
        }
        return false
    }

    private fun containsSelectionInTree(root: SelectionVO, needle: SelectionVO): Boolean {
        if (root === needle) return true
        if (root.id == needle.id && root.id.isNotEmpty()) return true
        for (child in root.selections.orEmpty()) {
            if (containsSelectionInTree(child, needle)) return true
        }
        return false
    }

    private fun forEachForceTreeEntryModifier(
        force: ForceVO,
        resources: RosterEditingResources,
        block: (SelectionVO, ModifierVO) -> Unit
    ) {
        // Only the force's own selection trees are walked, not its sub-forces.
        force.selections?.forEach { child ->
            visitForceTreeEntryModifiers(resources, block, child)
        }
    }

    /**
     * Force-tree modifiers grouped by modifier field, cached for the last force and resources.
     */
    private fun forceScopeModifiersByField(
        force: ForceVO,
        resources: RosterEditingResources
    ): Map<String, List<ModifierVO>> {
        // An identity match on both keys returns the cached index without walking the force again.
        if (forceScopeIndexKey === force && forceScopeIndexResources === resources) {
            return forceScopeIndex
        }
        val collected = mutableListOf<ModifierVO>()
        forEachForceTreeEntryModifier(force, resources) { selection, modifier ->
            forceScopeModifierCollector(collected, modifier)
        }
        // Groups the collected modifiers by field; each list keeps walk order, which is the order
        // they are applied in.
        forceScopeIndex = collected.groupBy { it.field }
        forceScopeIndexKey = force
        forceScopeIndexResources = resources
        return forceScopeIndex
    }

    private fun forEachDescendantEntryModifier(rootSelection: SelectionVO,
                                               resources: RosterEditingResources,
                                               block: (SelectionVO, ModifierVO) -> Unit) {
        // Children only, depth-first; each child's shared entry is found by the last `::` segment
        // of its entryId, and top-level modifiers come before group-wrapped ones. A child with no
        // shared entry is still recursed into.
        rootSelection.selections?.forEach { child ->
            val entryId = child.entryId.substringAfterLast("::")
            (resources.sharedSelectionEntries[entryId])?.let { sharedEntry ->
                sharedEntry.modifiers?.forEach { modifier ->
                    block(child, modifier)
                }
                sharedEntry.modifierGroups?.forEach { group ->
                    group.modifiers?.forEach { modifier ->
                        block(child, modifier)
                    }
                }
            }
            forEachDescendantEntryModifier(child, resources, block)
        }
    }

    // Decides whether an affects path names profiles of profileTypeName on targetSelection.
    // Example: 'entries.recursive.abc.profiles.Unit' with profileTypeName 'Unit' gives path parts
    // [recursive, abc]; with viaLeader false it passes when the target's entryId tail, id or
    // entryId is 'abc', or one of its categories has that id or entry id.
    private fun affectsTargetsProfile(
        affects: String,
        profileTypeName: String,
        targetSelection: SelectionVO? = null,
        viaLeader: Boolean = false
    ): Boolean {
        val parts = affects.split(".")
        val profilesIndex = parts.indexOf("profiles")
        // A path without 'profiles', or ending on it, names no profile type and never matches.
        if (profilesIndex == -1 || profilesIndex == parts.lastIndex) return false
        // Everything after 'profiles' is the type name, rejoined with dots so a type name that
        // contains dots survives the split.
        val targetTypeName = parts.subList(profilesIndex + 1, parts.size)
            .joinToString(".")
        if (targetTypeName != profileTypeName) return false
        // Only the subtree after `entries` (before `profiles`) participates in path matching.
        val entriesIndex = parts.indexOf("entries")
        val pathStart = if (entriesIndex >= 0) entriesIndex + 1 else 0
        val pathParts = parts.subList(pathStart, profilesIndex)
        val pathHasAssociations = pathParts.contains("associations")
        // The associations segment must be present exactly when viaLeader is true, which separates
        // direct modifiers from those that reach the target through associations.
        if (pathHasAssociations != viaLeader) return false
        // Only the first non-keyword segment filters and later ones are ignored; a path of only
        // walk keywords has no filter and matches any target, even a null one.
        val filterEntry = pathParts.firstOrNull { part ->
            part !in AFFECTS_WALK_KEYWORDS && part != "associations"
        }
        if (filterEntry != null) {
            // A filter with no target selection can't be checked, so it fails.
            if (targetSelection == null) return false
            val entryIdLast = targetSelection.entryId.substringAfterLast("::")
            val entryMatches = entryIdLast == filterEntry ||
                targetSelection.id == filterEntry ||
                targetSelection.entryId == filterEntry
            val entryCategories = targetSelection.categories
            val categoryMatches = entryCategories?.any { cat ->
                cat.entryId == filterEntry || cat.id == filterEntry
            } == true
            if (!entryMatches && !categoryMatches) return false
        }
        return true
    }

    // Applies one child-entry modifier from resolveRootEntryCategories to the root's set: only
    // 'parent'-scoped, un-targeted category modifiers whose conditions hold add or remove their
    // value, and everything else leaves the set unchanged.
    private fun applyFrom(
        childContext: RosterContext,
        effective: LinkedHashSet<String>,
        modifier: ModifierVO,
    ) {
        if (modifier.scope != "parent") return
        if (modifier.field == "category" && modifier.affects.isBlank()) {
            // Un-targeted category modifier: applies to this instance's effective set.
            if (!shouldApplyModifier(modifier, childContext)) return
            when (modifier.type) {
                "add" -> if (modifier.value.isNotEmpty()) effective.add(modifier.value)
                "remove" -> if (modifier.value.isNotEmpty()) effective.remove(modifier.value)
            }
            return
        }
    }

    // Visitors

    /**
     * Walks [sel]'s subtree and invokes [block] for every modifier (entry-level or
     * group-wrapped) reachable via the shared selection entries. Pure visitor.
     */
    private fun visitSelfAndDescendantEntryModifiers(
        resources: RosterEditingResources,
        block: (host: SelectionVO, modifier: ModifierVO, ownerGroup: ModifierGroupVO?) -> Unit,
        sel: SelectionVO,
    ) {
        // Host first, then its subtree depth-first; entry-level modifiers get a null group and
        // grouped ones get their group, so callers can check the group's conditions.
        resources.sharedSelectionEntries[sel.entryId.substringAfterLast("::")]?.let { entry ->
            entry.modifiers?.forEach { mod -> block(sel, mod, null) }
            entry.modifierGroups?.forEach { group ->
                group.modifiers?.forEach { mod -> block(sel, mod, group) }
            }
        }
        sel.selections?.forEach { child ->
            visitSelfAndDescendantEntryModifiers(resources, block, child)
        }
    }

    /**
     * Walks [sel]'s subtree and invokes [block] for every descendant modifier (entry-level or
     * group-wrapped). Each entry modifier is paired with the nearest `type == "upgrade"`
     * ancestor context ([upgradeAncestor]); may be null.
     */
    private fun visitDescendantEntryModifiersWithUpgradeAncestor(
        resources: RosterEditingResources,
        block: (host: SelectionVO, modifier: ModifierVO, upgradeAncestor: SelectionVO?) -> Unit,
        sel: SelectionVO,
        upgradeAncestor: SelectionVO?,
    ) {
        resources.sharedSelectionEntries[sel.entryId.substringAfterLast("::")]?.let { entry ->
            entry.modifiers?.forEach { mod -> block(sel, mod, upgradeAncestor) }
            entry.modifierGroups?.forEach { group ->
                group.modifiers?.forEach { mod -> block(sel, mod, upgradeAncestor) }
            }
        }
        // The ancestor passed down switches to this selection only for its children, so an
        // upgrade's own modifiers are paired with the upgrade above it, not with itself.
        val nextAncestor = if (sel.type == "upgrade") sel else upgradeAncestor
        sel.selections?.forEach { child ->
            visitDescendantEntryModifiersWithUpgradeAncestor(resources, block, child, nextAncestor)
        }
    }

    /**
     * Walks [sel]'s subtree and invokes [block] for every descendant modifier (entry-level or
     * group-wrapped). Each entry modifier is paired with the nearest `type == "model"`
     * ancestor context ([modelAncestor]); may be null when no such ancestor exists.
     * Pure visitor — the caller decides whether to filter on a resolved context.
     */
    private fun visitDescendantEntryModifiersWithModelAncestor(
        resources: RosterEditingResources,
        block: (host: SelectionVO, modifier: ModifierVO, modelAncestor: SelectionVO?) -> Unit,
        sel: SelectionVO,
        modelAncestor: SelectionVO?,
    ) {
        resources.sharedSelectionEntries[sel.entryId.substringAfterLast("::")]?.let { entry ->
            entry.modifiers?.forEach { mod -> block(sel, mod, modelAncestor) }
            entry.modifierGroups?.forEach { group ->
                group.modifiers?.forEach { mod -> block(sel, mod, modelAncestor) }
            }
        }
        // Same rule for models: a model's own modifiers are paired with the enclosing model, and
        // its descendants with it.
        val nextAncestor = if (sel.type == "model") sel else modelAncestor
        sel.selections?.forEach { child ->
            visitDescendantEntryModifiersWithModelAncestor(resources, block, child, nextAncestor)
        }
    }

    /**
     * Like [visitDescendantEntryModifiersWithModelAncestor] but pairs each entry modifier with
     * the nearest `type == "model"` or `type == "unit"` ancestor.
     */
    private fun visitDescendantEntryModifiersWithModelOrUnitAncestor(
        resources: RosterEditingResources,
        block: (host: SelectionVO, modifier: ModifierVO, modelOrUnitAncestor: SelectionVO?) -> Unit,
        sel: SelectionVO,
        ancestor: SelectionVO?,
    ) {
        resources.sharedSelectionEntries[sel.entryId.substringAfterLast("::")]?.let { entry ->
            entry.modifiers?.forEach { mod -> block(sel, mod, ancestor) }
            entry.modifierGroups?.forEach { group ->
                group.modifiers?.forEach { mod -> block(sel, mod, ancestor) }
            }
        }
        // A selection typed 'model' or 'unit' becomes the ancestor for everything below it, but
        // not for its own modifiers.
        val nextAncestor = if (sel.type == "model" || sel.type == "unit") sel else ancestor
        sel.selections?.forEach { child ->
            visitDescendantEntryModifiersWithModelOrUnitAncestor(resources, block, child, nextAncestor)
        }
    }

    /**
     * Like [visitDescendantEntryModifiersWithModelAncestor] but pairs each descendant modifier
     * with the **nearest ancestor selection** in the tree (regardless of type).
     */
    private fun visitDescendantEntryModifiersWithParent(
        resources: RosterEditingResources,
        block: (host: SelectionVO, modifier: ModifierVO, parent: SelectionVO?) -> Unit,
        sel: SelectionVO,
        parent: SelectionVO?,
    ) {
        resources.sharedSelectionEntries[sel.entryId.substringAfterLast("::")]?.let { entry ->
            entry.modifiers?.forEach { mod -> block(sel, mod, parent) }
            entry.modifierGroups?.forEach { group ->
                group.modifiers?.forEach { mod -> block(sel, mod, parent) }
            }
        }
        // Each selection becomes the parent of its own children, so parent is always the immediate
        // tree parent.
        sel.selections?.forEach { child ->
            visitDescendantEntryModifiersWithParent(resources, block, child, sel)
        }
    }

    /** Invokes [block] for every modifier on every entry in [sel]'s subtree. */
    private fun visitForceTreeEntryModifiers(
        resources: RosterEditingResources,
        block: (host: SelectionVO, modifier: ModifierVO) -> Unit,
        sel: SelectionVO,
    ) {
        // Same walk as the self visitor, reporting each modifier with its host but not its owning
        // group.
        resources.sharedSelectionEntries[sel.entryId.substringAfterLast("::")]?.let { entry ->
            entry.modifiers?.forEach { mod -> block(sel, mod) }
            entry.modifierGroups?.forEach { group ->
                group.modifiers?.forEach { mod -> block(sel, mod) }
            }
        }
        sel.selections?.forEach { child ->
            visitForceTreeEntryModifiers(resources, block, child)
        }
    }

    // Per-phase effect handlers — resolveRootEntryCategories phase

    private fun ModifierEvaluator.resolveRootEntryCategoriesForRootEntry(
        context: RosterContext,
        effective: LinkedHashSet<String>,
        vo: SelectionVO,
        modifier: ModifierVO,
    ) {
        // Root-entry pass of resolveRootEntryCategories: only 'root-entry' scoped, un-targeted
        // (blank affects) category modifiers count; other types, and 'add' or 'remove' with an
        // empty value, change nothing.
        if (modifier.scope != "root-entry") return
        if (modifier.field != "category") return
        if (modifier.affects.isNotBlank()) return
        if (!shouldApplyModifier(modifier, context)) return
        when (modifier.type) {
            "add" -> if (modifier.value.isNotEmpty()) effective.add(modifier.value)
            "remove" -> if (modifier.value.isNotEmpty()) effective.remove(modifier.value)
        }
    }

    private fun resolveRootEntryCategoriesForSelf(
        rootSelection: SelectionVO,
        evaluator: ModifierEvaluator,
        selfContext: RosterContext,
        effective: LinkedHashSet<String>,
        host: SelectionVO,
        modifier: ModifierVO,
        group: ModifierGroupVO?,
    ) {
        // Only modifiers on the root's own entry count, and a blank scope is accepted as self.
        if (host !== rootSelection) return
        if (modifier.scope.isNotBlank() && modifier.scope != "self") return
        if (modifier.field != "category" || modifier.affects.isNotBlank()) return
        if (modifier.type != "add" || modifier.value.isEmpty()) return
        // Group conditions are checked before the modifier's own; this pass only adds ids, never
        // removes them.
        if (group != null && !evaluator.shouldApplyModifierGroup(group, selfContext)) return
        if (!evaluator.shouldApplyModifier(modifier, selfContext)) return
        effective.add(modifier.value)
    }

    private fun resolveRootEntryCategoriesForModel(
        rootSelection: SelectionVO,
        evaluator: ModifierEvaluator,
        context: RosterContext,
        effective: LinkedHashSet<String>,
        vo: SelectionVO,
        modifier: ModifierVO,
        modelAncestor: SelectionVO?,
    ) {
        // Identity check: only hosts whose nearest enclosing model is the root selection object
        // act.
        if (modelAncestor !== rootSelection) return
        if (modifier.scope != "model") return
        if (modifier.field != "category" || modifier.affects.isNotBlank()) return
        if (!evaluator.shouldApplyModifier(modifier, context)) return
        when (modifier.type) {
            "add" -> if (modifier.value.isNotEmpty()) effective.add(modifier.value)
            "remove" -> if (modifier.value.isNotEmpty()) effective.remove(modifier.value)
        }
    }

    // Per-phase effect handlers — resolveRootEntryPrimaryCategory phase

    private fun ModifierEvaluator.resolveRootEntryPrimaryCategoryForRootEntry(
        context: RosterContext,
        winner: Ref.ObjectRef<String?>,
        vo: SelectionVO,
        modifier: ModifierVO,
    ) {
        // Same filtering as the category pass but for 'set-primary'; each applicable modifier
        // overwrites the winner.
        if (modifier.scope != "root-entry") return
        if (modifier.field != "category" || modifier.type != "set-primary") return
        if (modifier.affects.isNotBlank()) return
        if (modifier.value.isEmpty()) return
        if (!shouldApplyModifier(modifier, context)) return
        winner.element = modifier.value
    }

    private fun resolveRootEntryPrimaryCategoryForSelf(
        rootSelection: SelectionVO,
        evaluator: ModifierEvaluator,
        selfContext: RosterContext,
        winner: Ref.ObjectRef<String?>,
        host: SelectionVO,
        modifier: ModifierVO,
        group: ModifierGroupVO?,
    ) {
        // Self pass: only modifiers on the root's own entry, with a blank scope counting as self
        // and group conditions checked first.
        if (host !== rootSelection) return
        if (modifier.scope.isNotBlank() && modifier.scope != "self") return
        if (modifier.field != "category" || modifier.type != "set-primary") return
        if (modifier.affects.isNotBlank()) return
        if (modifier.value.isEmpty()) return
        if (group != null && !evaluator.shouldApplyModifierGroup(group, selfContext)) return
        if (!evaluator.shouldApplyModifier(modifier, selfContext)) return
        winner.element = modifier.value
    }

    private fun resolveRootEntryPrimaryCategoryForModel(
        rootSelection: SelectionVO,
        evaluator: ModifierEvaluator,
        context: RosterContext,
        winner: Ref.ObjectRef<String?>,
        vo: SelectionVO,
        modifier: ModifierVO,
        modelAncestor: SelectionVO?,
    ) {
        // Model pass: the host's nearest enclosing model must be the root itself.
        if (modelAncestor !== rootSelection) return
        if (modifier.scope != "model") return
        if (modifier.field != "category" || modifier.type != "set-primary") return
        if (modifier.affects.isNotBlank()) return
        if (modifier.value.isEmpty()) return
        if (!evaluator.shouldApplyModifier(modifier, context)) return
        winner.element = modifier.value
    }


    /**
     * Applies a "root-entry" scoped characteristic modifier to the current value.
     * Returns the value unchanged when the modifier does not apply.
     */
    private fun applyRootEntryModifier(
        characteristicTypeId: String,
        profileTypeName: String,
        target: SelectionVO,
        context: RosterContext,
        current: String,
        modifier: ModifierVO
    ): String {
        if (modifier.scope != "root-entry") {
            return current
        }
        if (modifier.affects.isBlank()) {
            return current
        }
        if (modifier.field != characteristicTypeId) {
            return current
        }
        if (!affectsTargetsProfile(modifier.affects, profileTypeName, target)) {
            return current
        }
        if (!shouldApplyModifier(modifier, context)) {
            return current
        }
        return applyModifierToValue(modifier, current, context)
    }

    /**
     * Applies an "upgrade" scoped characteristic modifier when the target lies
     * under the given upgrade ancestor.
     */
    private fun applyUpgradeModifier(
        characteristicTypeId: String,
        target: SelectionVO,
        profileTypeName: String,
        context: RosterContext,
        current: String,
        modifier: ModifierVO,
        upgradeAncestor: SelectionVO?
    ): String {
        if (modifier.scope != "upgrade") {
            return current
        }
        if (modifier.affects.isBlank()) {
            return current
        }
        if (modifier.field != characteristicTypeId) {
            return current
        }
        if (upgradeAncestor == null) {
            return current
        }
        if (!isTargetInUpgradeAncestorTree(target, upgradeAncestor)) {
            return current
        }
        if (!affectsTargetsProfile(modifier.affects, profileTypeName, target)) {
            return current
        }
        if (!shouldApplyModifier(modifier, context)) {
            return current
        }
        return applyModifierToValue(modifier, current, context)
    }

    /**
     * Applies a "parent" scoped characteristic modifier when the target lies
     * under the given parent.
     */
    private fun applyParentModifier(
        characteristicTypeId: String,
        target: SelectionVO,
        profileTypeName: String,
        context: RosterContext,
        current: String,
        modifier: ModifierVO,
        parent: SelectionVO?
    ): String {
        if (modifier.scope != "parent") {
            return current
        }
        if (modifier.affects.isBlank()) {
            return current
        }
        if (modifier.field != characteristicTypeId) {
            return current
        }
        if (parent == null) {
            return current
        }
        if (!isTargetInUpgradeAncestorTree(target, parent)) {
            return current
        }
        if (!affectsTargetsProfile(modifier.affects, profileTypeName, target)) {
            return current
        }
        if (!shouldApplyModifier(modifier, context)) {
            return current
        }
        return applyModifierToValue(modifier, current, context)
    }

    /**
     * Applies a "model" scoped characteristic modifier when the target lies
     * under the given model ancestor.
     */
    private fun applyModelModifier(
        characteristicTypeId: String,
        target: SelectionVO,
        profileTypeName: String,
        context: RosterContext,
        current: String,
        modifier: ModifierVO,
        modelAncestor: SelectionVO?
    ): String {
        if (modifier.scope != "model") {
            return current
        }
        if (modifier.affects.isBlank()) {
            return current
        }
        if (modifier.field != characteristicTypeId) {
            return current
        }
        if (modelAncestor == null) {
            return current
        }
        if (!isTargetInUpgradeAncestorTree(target, modelAncestor)) {
            return current
        }
        if (!affectsTargetsProfile(modifier.affects, profileTypeName, target)) {
            return current
        }
        if (!shouldApplyModifier(modifier, context)) {
            return current
        }
        return applyModifierToValue(modifier, current, context)
    }

    /**
     * Applies a "model-or-unit" scoped characteristic modifier when the target
     * lies under the given ancestor.
     */
    private fun applyModelOrUnitModifier(
        characteristicTypeId: String,
        target: SelectionVO,
        profileTypeName: String,
        context: RosterContext,
        current: String,
        modifier: ModifierVO,
        ancestor: SelectionVO?
    ): String {
        if (modifier.scope != "model-or-unit") {
            return current
        }
        if (modifier.affects.isBlank()) {
            return current
        }
        if (modifier.field != characteristicTypeId) {
            return current
        }
        if (ancestor == null) {
            return current
        }
        if (!isTargetInUpgradeAncestorTree(target, ancestor)) {
            return current
        }
        if (!affectsTargetsProfile(modifier.affects, profileTypeName, target)) {
            return current
        }
        if (!shouldApplyModifier(modifier, context)) {
            return current
        }
        return applyModifierToValue(modifier, current, context)
    }

    /**
     * Applies an unscoped (or, on the root itself, "root-entry"/"self" scoped)
     * characteristic modifier found on a host selection, evaluating its
     * conditions in a context built around that host.
     */
    private fun applyHostModifier(
        rootSelection: SelectionVO,
        characteristicTypeId: String,
        target: SelectionVO,
        profileTypeName: String,
        rosterContext: RosterVO?,
        force: ForceVO?,
        resources: RosterEditingResources,
        current: String,
        host: SelectionVO,
        modifier: ModifierVO,
        group: ModifierGroupVO?
    ): String {
        val scope = modifier.scope
        val onRoot = host === rootSelection
        if (scope.isNotBlank() && (!onRoot || scope != "root-entry" && scope != "self")) {
            return current
        }
        if (modifier.affects.isBlank()) {
            return current
        }
        if (modifier.field != characteristicTypeId) {
            return current
        }
        if (!isTargetInUpgradeAncestorTree(target, host)) {
            return current
        }
        if (!affectsTargetsProfile(modifier.affects, profileTypeName, target)) {
            return current
        }
        val hostAncestors = if (onRoot) emptyList() else findAncestorChain(rootSelection, host)
        val roster = rosterContext ?: RosterVO()
        val hostContext = RosterContext(roster, force, hostAncestors.lastOrNull(), resources, hostAncestors, host)
        if (group != null && !shouldApplyModifierGroup(group, hostContext)) {
            return current
        }
        if (!shouldApplyModifier(modifier, hostContext)) {
            return current
        }
        return applyModifierToValue(modifier, current, hostContext)
    }

    /**
     * Applies a characteristic modifier that reaches the target through
     * "associations", evaluating its conditions in a context built around the host
     * below the leader.
     */
    private fun applyAssociationModifier(
        characteristicTypeId: String,
        profileTypeName: String,
        target: SelectionVO,
        leader: SelectionVO,
        rosterContext: RosterVO,
        force: ForceVO?,
        resources: RosterEditingResources,
        current: String,
        host: SelectionVO,
        modifier: ModifierVO,
        group: ModifierGroupVO?
    ): String {
        if (modifier.affects.isNotBlank() && modifier.affects.contains("associations")) {
            if (modifier.field != characteristicTypeId) {
                return current
            }
            if (!affectsTargetsProfile(modifier.affects, profileTypeName, target, true)) {
                return current
            }
            val hostAncestors = if (host === leader) emptyList() else findAncestorChain(leader, host)
            val hostContext =
                RosterContext(rosterContext, force, hostAncestors.lastOrNull(), resources, hostAncestors, host)
            if (group != null && !shouldApplyModifierGroup(group, hostContext)) {
                return current
            }
            if (!shouldApplyModifier(modifier, hostContext)) {
                return current
            }
            return applyModifierToValue(modifier, current, hostContext)
        }
        return current
    }

    /** Collects "force" scoped modifiers that name what they affect. */
    private fun forceScopeModifierCollector(
        collected: MutableList<ModifierVO>,
        modifier: ModifierVO
    ) {
        // Only force-scoped modifiers with a non-blank affects are indexed; unscoped or
        // un-targeted ones on force selections are left out.
        if (modifier.scope == "force" && modifier.affects.isNotBlank()) {
            collected.add(modifier)
        }
    }
}
