/*
 * Works out a selection's display name from the name modifiers on its selection entry.
 * evaluateNameModifiers applies, in list order, every name modifier whose conditions all hold
 * against the selection's child selections. evaluateNameModifiersForChild considers only name
 * "append" modifiers and returns after the first that matches, either for any child or for one
 * named child. The object holds no state.
 */
package com.selvivia.forcescore.utils

import com.selvivia.bsparse.vo.ConditionVO
import com.selvivia.bsparse.vo.ModifierVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO

object ModifierEvaluator {

    fun evaluateNameModifiers(
        selection: SelectionVO,
        selectionEntry: SelectionEntryVO
    ): String {
        val modifiers = selectionEntry.modifiers ?: return selection.name

        var modifiedName = selection.name

        // Order matters: appends build on the running name, and a later "set" replaces everything
        // applied before it.
        for (modifier in modifiers) {
            if (shouldApplyModifier(modifier, selection, selectionEntry)) {
                modifiedName = applyNameModifier(modifiedName, modifier)
            }
        }

        return modifiedName
    }

    fun evaluateNameModifiersForChild(
        baseName: String,
        selection: SelectionVO,
        selectionEntry: SelectionEntryVO,
        childSelectionId: String? = null
    ): String {
        val modifiers = selectionEntry.modifiers ?: return baseName

        var modifiedName = baseName

        // Without a child id, the first name-append modifier satisfied by any child is applied to
        // baseName, and the remaining modifiers are ignored.
        if (childSelectionId == null) {
            for (modifier in modifiers) {
                if (modifier.field == "name" && modifier.type == "append") {
                    if (shouldApplyModifierForAnyChild(modifier, selection)) {
                        return applyNameModifier(baseName, modifier)
                    }
                }
            }
            return baseName
        }

        for (modifier in modifiers) {
            if (modifier.field == "name" && modifier.type == "append") {
                if (shouldApplyModifierForChild(modifier, selection, childSelectionId)) {
                    return applyNameModifier(baseName, modifier)
                }
            }
        }

        return modifiedName
    }

    private fun shouldApplyModifier(
        modifier: ModifierVO,
        selection: SelectionVO,
        selectionEntry: SelectionEntryVO
    ): Boolean {
        if (modifier.field != "name") return false

        // A modifier with no condition list is never applied, while an empty list passes because
        // all() on an empty list is true.
        val conditions = modifier.conditions ?: return false

        return conditions.all { condition ->
            evaluateCondition(condition, selection, selectionEntry)
        }
    }

    private fun shouldApplyModifierForAnyChild(
        modifier: ModifierVO,
        selection: SelectionVO
    ): Boolean {
        val conditions = modifier.conditions ?: return false

        return conditions.all { condition ->
            if (condition.field == "selections") {
                val childId = condition.childId
                val childCount = selection.selections?.count {
                    it.entryId.contains(childId) || it.id == childId || it.entryId.endsWith(childId)
                } ?: 0

                // Only "atLeast" conditions can pass here, so any other type, or any field other
                // than selections, makes the whole modifier fail.
                when (condition.type) {
                    "atLeast" -> {
                        val requiredCount = condition.value.toIntOrNull() ?: 0
                        // At least one matching child is needed and the count must reach the
                        // value; a non-numeric value counts as 0.
                        childCount >= maxOf(requiredCount, 1)
                    }
                    else -> false
                }
            } else {
                false
            }
        }
    }

    private fun shouldApplyModifierForChild(
        modifier: ModifierVO,
        selection: SelectionVO,
        childSelectionId: String
    ): Boolean {
        val conditions = modifier.conditions ?: return false

        // Returns at the first selections condition of type "atLeast" with value exactly "1";
        // other conditions are skipped rather than failed, and if none qualifies the result is
        // false.
        for (condition in conditions) {
            if (condition.field == "selections") {
                val conditionChildId = condition.childId
                val hasChild = selection.selections?.any {
                    // This passes only if a child matches the condition's id and is also the
                    // child named by childSelectionId.
                    (it.entryId.contains(conditionChildId) || it.id == conditionChildId) && it.entryId.contains(childSelectionId)
                } ?: false

                if (condition.type == "atLeast" && condition.value == "1") {
                    return hasChild
                }
            }
        }

        return false
    }

    private fun evaluateCondition(
        condition: ConditionVO,
        selection: SelectionVO,
        selectionEntry: SelectionEntryVO
    ): Boolean {
        if (condition.field != "selections") return false

        val childId = condition.childId
        val count = countChildSelections(selection, childId)
        // The value is parsed as a double and truncated, so "2.0" and "2.7" both become 2, and
        // unparseable text becomes 0.
        val value = condition.value.toDoubleOrNull()?.toInt() ?: 0

        // Example: two matching children against value 1 pass atLeast and greaterThan but fail
        // equalTo, atMost and lessThan.
        return when (condition.type) {
            "equalTo" -> count == value
            "atMost" -> count <= value
            "atLeast" -> count >= value
            "greaterThan" -> count > value
            "lessThan" -> count < value
            else -> false
        }
    }

    private fun countChildSelections(selection: SelectionVO, childId: String): Int {
        // For "model", the number fields of children typed model are summed, and a non-integer
        // number counts as 1, so numbers "3" and "x" give 4.
        if (childId == "model") {
            return selection.selections?.sumOf {
                if (it.type == "model") it.number.toIntOrNull() ?: 1 else 0
            } ?: 0
        }

        var count = 0
        selection.selections?.forEach { child ->
            if (child.entryId.contains(childId) || child.id == childId) {
                count++
            }
        }
        return count
    }

    private fun applyNameModifier(name: String, modifier: ModifierVO): String {
        // "set" replaces the name outright with the modifier value, and any unknown type leaves
        // the name unchanged.
        return when (modifier.type) {
            "append" -> {
                val appendValue = modifier.value
                // Append is skipped when the value is empty or already appears anywhere in the
                // name, so the text is added only once; for example, "Squad" plus "Veteran" gives
                // "Squad Veteran".
                if (appendValue.isNotEmpty() && !name.contains(appendValue)) {
                    "$name $appendValue"
                } else {
                    name
                }
            }
            "set" -> modifier.value
            else -> name
        }
    }
}
