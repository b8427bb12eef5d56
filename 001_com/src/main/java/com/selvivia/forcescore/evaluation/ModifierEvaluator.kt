package com.selvivia.forcescore.evaluation

import com.selvivia.bsparse.vo.CategoryLinkVO
import com.selvivia.bsparse.vo.ConditionVO
import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.ModifierVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.utils.ConditionEvaluator

/**
 * Evaluates modifiers on selection entries to compute runtime state.
 * Handles hidden, category, and constraint modifiers based on current roster state.
 */
class ModifierEvaluator {

    /**
     * Evaluate all modifiers on a selection entry to compute its current runtime state.
     */
    fun evaluate(
        entry: SelectionEntryVO,
        resources: RosterEditingResources? = null,
        forceEntry: ForceEntryVO? = null,
        forceSelections: List<SelectionVO>? = null,
        roster: RosterVO? = null
    ): SelectionEntryEvaluationResult {
        // A null hidden becomes false. toBoolean() yields true only for "true", ignoring case, so
        // any other text also means visible.
        var computedHidden = entry.hidden?.toBoolean() ?: false
        val addedCategories = mutableListOf<CategoryLinkVO>()
        val constraintModifications = mutableMapOf<String, String>()
        var setPrimaryCategory: String? = null
        val catalogueId = resources?.catalogue?.id

        // Modifiers are applied in list order, so later ones override earlier ones for hidden,
        // primary category and constraint values.
        entry.modifiers?.forEach { modifier ->
            // Check if this modifier should be applied based on its conditions
            if (!shouldApplyModifier(modifier, forceEntry, forceSelections, roster, catalogueId)) {
                return@forEach
            }

            // Modifier types other than set-primary and set are ignored here.
            when (modifier.type) {
                "set-primary" -> {
                    if (modifier.field == "category") {
                        setPrimaryCategory = modifier.value
                        // Add category link if not already present
                        val categoryId = modifier.value
                        // Matching is by target ID only, so a later modifier for a category that
                        // is already linked adds nothing. A set-primary for a category that is
                        // already linked still records setPrimaryCategory, but no primary link is
                        // created.
                        if (!isCategoryPresent(entry, categoryId, addedCategories)) {
                            addedCategories.add(createCategoryLink(entry, categoryId, true, resources))
                        }
                    }
                }
                "set" -> {
                    // Any field other than hidden or category is taken as a constraint ID. If two
                    // applied modifiers target the same ID, the later one's value overwrites the
                    // earlier.
                    when (modifier.field) {
                        "hidden" -> {
                            // Only modifiers without an "affects" target are evaluated here;
                            // those with roster-counting conditions are left for the visibility check
                            if (modifier.affects.isBlank()) {
                                // Check if this modifier has roster-counting conditions
                                val hasRosterCounting = hasRosterCountingConditions(modifier)

                                // When deferred, computedHidden keeps whatever value it already
                                // had, either the entry default or an earlier simple modifier.
                                if (hasRosterCounting) {
                                    // Defer evaluation to the visibility check
                                    ForcesLog.d("    [ModifierEvaluator] Deferring hidden modifier (has roster-counting conditions) - will evaluate in visibility check")
                                } else {
                                    // Simple modifier without counts - evaluate now
                                    computedHidden = modifier.value.toBoolean()
                                }
                            }
                        }
                        "category" -> {
                            // Category set without primary - add as alternate category link
                            val categoryId = modifier.value
                            if (!isCategoryPresent(entry, categoryId, addedCategories)) {
                                addedCategories.add(createCategoryLink(entry, categoryId, false, resources))
                            }
                        }
                        else -> {
                            // Constraint modifier (field = constraint ID)
                            constraintModifications[modifier.field] = modifier.value
                        }
                    }
                }
            }
        }

        // Copies are returned, so later changes to the working collections don't affect the
        // result.
        return SelectionEntryEvaluationResult(
            computedHidden = computedHidden,
            addedCategories = addedCategories.toList(),
            constraintModifications = constraintModifications.toMap(),
            setPrimaryCategory = setPrimaryCategory
        )
    }

    /**
     * Check if category is already present in entry's categoryLinks or addedCategories.
     */
    private fun isCategoryPresent(
        entry: SelectionEntryVO,
        categoryId: String?,
        addedCategories: List<CategoryLinkVO>
    ): Boolean {
        // A null categoryLinks list counts as no existing links.
        val existsInEntry = entry.categoryLinks?.any { it.targetId == categoryId } ?: false
        val existsInAdded = addedCategories.any { it.targetId == categoryId }
        return existsInEntry || existsInAdded
    }

    /**
     * Create a CategoryLinkVO with proper name resolution.
     */
    private fun createCategoryLink(
        entry: SelectionEntryVO,
        categoryId: String?,
        isPrimary: Boolean,
        resources: RosterEditingResources?
    ): CategoryLinkVO {
        val categoryName = resources?.categoryEntries?.get(categoryId)?.name
        return CategoryLinkVO().apply {
            // For entry "e1" and category "c2" this gives "e1-category-c2". A null category ID
            // produces "e1-category-null".
            id = "${entry.id}-category-$categoryId"
            targetId = categoryId ?: ""
            primary = if (isPrimary) "true" else "false"
            // If the category can't be resolved, name keeps the CategoryLinkVO default.
            if (categoryName != null) {
                name = categoryName
            }
        }
    }

    /**
     * Check if modifier has roster-counting conditions that need runtime evaluation.
     */
    private fun hasRosterCountingConditions(modifier: ModifierVO): Boolean {
        // A condition counts only when its type is one of these and its field is empty,
        // "selections" or "forces".
        val rosterCountingTypes = setOf("atLeast", "lessThan", "atMost", "equalTo", "greaterThan")

        // Check local condition groups
        if (modifier.localConditionGroups?.isNotEmpty() == true) {
            // Any local condition group marks the modifier as roster-counting, without looking at
            // what the group contains.
            return true
        }

        // Check direct conditions
        modifier.conditions?.forEach { condition ->
            if (isCount(rosterCountingTypes, condition)) {
                return true
            }
        }

        // Check nested condition groups
        modifier.conditionGroups?.forEach { conditionGroup ->
            conditionGroup.conditions?.forEach { condition ->
                if (isCount(rosterCountingTypes, condition)) {
                    return true
                }
            }
        }

        // Only the first level of condition groups is scanned. Groups nested inside a group are
        // not inspected.
        return false
    }

    /**
     * Check if condition is a count of roster items.
     */
    private fun isCount(rosterCountingTypes: Set<String>, condition: ConditionVO) = condition.type in (rosterCountingTypes) &&
                (condition.field.isEmpty() || condition.field == "selections" || condition.field == "forces")


    /**
     * Check if a modifier should be applied based on its conditions.
     */
    private fun shouldApplyModifier(
        modifier: ModifierVO,
        forceEntry: ForceEntryVO?,
        forceSelections: List<SelectionVO>?,
        roster: RosterVO?,
        catalogueId: String?
    ): Boolean {
        return ConditionEvaluator.shouldApplyModifier(
            modifier = modifier,
            forceEntry = forceEntry,
            forceSelections = forceSelections,
            roster = roster,
            catalogueId = catalogueId
        )
    }
}
