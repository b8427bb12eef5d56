package com.selvivia.forcescore.modifiers

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.ModifierGroupVO
import com.selvivia.bsparse.vo.ModifierVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources

class ModifierEvaluator {
    private val diceRegex = Regex("\\d*[dD]\\d+")
    private val numberRegex = Regex("\\d+")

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
            ForcesLog.d("  [ModifierEvaluator] Modifier has no conditions - always applies")
            return true
        }

        // All conditions (top-level AND across groups) must be true
        ForcesLog.d("  [ModifierEvaluator] Evaluating modifier: type=${modifier.type}, value=${modifier.value}, field=${modifier.field}")

        // Check if top-level conditions are met
        val conditionsMet = modifier.conditions?.all {
            val conditionMet = evaluateCondition(it, context)
            conditionMet
        } ?: true
        ForcesLog.d("  [ModifierEvaluator] Top-level conditions met: $conditionsMet")

        // Check if ALL condition groups are satisfied (AND logic at top level)
        val groupsMet = modifier.conditionGroups?.all {
            val groupMet = evaluateConditionGroup(it, context)
            groupMet
        } ?: true
        ForcesLog.d("  [ModifierEvaluator] Condition groups met: $groupsMet")

        // Check if local condition groups are satisfied
        // (these are specified directly on the modifier, outside of group contexts)
        val localGroupsMet = modifier.localConditionGroups?.all {
            val localMet = evaluateLocalConditionGroup(it, context)
            localMet
        } ?: true
        ForcesLog.d("  [ModifierEvaluator] Direct local condition groups met: $localGroupsMet")

        // All three lists are evaluated before combining, so each result is logged even after an
        // earlier failure. Null lists count as satisfied.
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
            return true
        }

        // Evaluate all conditions and condition groups
        val conditionResults: List<Boolean> = group.conditions?.map { evaluateCondition(it, context) } ?: emptyList()
        val groupResults: List<Boolean> = group.conditionGroups?.map { evaluateConditionGroup(it, context) } ?: emptyList()

        val allResults: List<Boolean> = conditionResults + groupResults

        // An unknown or empty type falls back to AND. "not" holds only when no condition or group
        // is true.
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
        return when (modifier.type) {
            "increment", "decrement", "multiply", "divide" -> {
                // Only the four numeric types pass through this check. "set", "append" and the
                // others still run on a value it rejects.
                if (isNotApplicable(currentValue)) return currentValue

                // Calculate effective modifier value (using repeats if applicable)
                val effectiveModifierValue: Double = if (modifier.repeats != null && context != null) {
                    calculateEffectiveModifierValue(modifier, context)
                } else {
                    // Simple case: no repeats - only use base value
                    modifier.value.toDoubleOrNull() ?: 0.0
                }

                // Intercept increment/decrement with an explicit position or on a dice expression
                if (modifier.type == "increment" || modifier.type == "decrement") {
                    val delta = if (modifier.type == "increment") effectiveModifierValue else -effectiveModifierValue
                    // A position that does not parse after trimming is treated as absent. A dice
                    // expression with no position is passed as -1.
                    val positionIndex = modifier.position.trim().toIntOrNull()
                    val isDiceExpr = isDice(currentValue)
                    if (positionIndex != null || isDiceExpr) {
                        val diceResult = applyAtPosition(
                            currentValue, delta, positionIndex ?: -1
                        )
                        // A null result falls through to ordinary numeric handling of the whole
                        // value.
                        if (diceResult != null) return diceResult
                    }
                }

                // Split current value into its number and suffix (e.g., "2+" -> (2, "+"))
                val (parsedInt, suffix) = parseNumericStat(currentValue)

                // If no leading number is split off, the whole string is parsed instead, and
                // unparseable text counts as 0.0.
                val current: Double = parsedInt?.toDouble() ?: (currentValue.toDoubleOrNull() ?: 0.0)
                val result: Double = when (modifier.type) {
                    "increment" -> current + effectiveModifierValue
                    "decrement" -> current - effectiveModifierValue
                    "multiply" -> current * effectiveModifierValue
                    "divide" -> if (effectiveModifierValue != 0.0) current / effectiveModifierValue else return currentValue
                    else -> return currentValue
                }

                ForcesLog.d("    [ModifierEvaluator.applyModifierToValue] ${modifier.type.uppercase()}: current=$current, effectiveValue=$effectiveModifierValue, result=$result")
                // The suffix split off earlier is reattached, so "2+" incremented by 1 computes
                // 3.0 with suffix "+".
                formatNumericResult(result, suffix)
            }

            "append" -> {
                // Skip if value already present (skipIfPresent check, case-insensitive)
                if (modifier.skipIfPresent.isNotEmpty() &&
                    currentValue.contains(modifier.skipIfPresent, ignoreCase = true)) {
                    currentValue
                } else {
                    appendWithJoin(currentValue, modifier.value, modifier.join)
                }
            }

            "prepend" -> {
                prependWithJoin(currentValue, modifier.value, modifier.join)
            }

            "set" -> {
                modifier.value
            }

            "replace" -> {
                // arg = substring to find, value = replacement
                applyReplace(currentValue, modifier.arg, modifier.value)
            }

            "floor" -> {
                applyFloor(currentValue, modifier.value)
            }

            "ceil" -> {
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
        if (valueToAdd.isEmpty()) return current
        val trimmed = valueToAdd.trim()
        // "+0" and "-0" are neutral stat values — only append them to a bare dice expression.
        if ((trimmed == "+0" || trimmed == "-0") && !bareDiceRegex.matches(current)) {
            return current
        }
        // "-" is a placeholder for no value, so it is replaced rather than joined onto.
        if (current.isEmpty() || current == "-") return valueToAdd

        // Items are always split on commas, whatever the join is, and compared trimmed and
        // lowercased.
        val existingItems = current.split(',')
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .toSet()
        val newItems = valueToAdd.split(',')
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
        // The value is skipped only if every new item already exists. With current "Leader,
        // Character", "leader" is skipped, but "Leader, Psyker" is appended whole, giving "Leader,
        // Character, Leader, Psyker". A value with no items, such as ",", is still appended.
        if (newItems.isNotEmpty() && newItems.all { it in existingItems }) return current

        return if (join.isEmpty()) current + valueToAdd else current + join + valueToAdd
    }

    /**
     * Prepends valueToAdd before current using join as separator.
     * Returns [current] unchanged if [valueToAdd] is empty.
     *   prependWithJoin("Blessings", "♣", "") → "♣Blessings"
     */
    private fun prependWithJoin(current: String, valueToAdd: String, join: String): String {
        if (valueToAdd.isEmpty()) return current
        // "-" is replaced here too, matching appendWithJoin. There is no duplicate check on
        // prepend.
        if (current.isEmpty() || current == "-") return valueToAdd

        return if (join.isEmpty()) valueToAdd + current else valueToAdd + join + current
    }

    /**
     * Matches only a whole value that is dice alone, such as " 2d6 ". "D6+1" does not match, but
     * isDice still finds dice inside it.
     */
    private val bareDiceRegex = Regex("""^\s*\d*[dD]\d+\s*$""")

    /** Returns true if the value contains a dice expression like "D6", "2D6", or "d3". */
    private fun isDice(value: String): Boolean = value.contains(diceRegex)
}
