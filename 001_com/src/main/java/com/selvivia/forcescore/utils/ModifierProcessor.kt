package com.selvivia.forcescore.utils

import com.selvivia.bsparse.vo.CategoryLinkVO
import com.selvivia.bsparse.vo.ConditionVO
import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.ModifierVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import kotlin.ReplaceWith

object ModifierProcessor {
    /**
     * Processes all additive/state-modifying modifiers for a single entry.
     *
     * @param entry The entry to apply modifiers to
     * @param resources Optional RosterEditingResources for category name lookup
     * @param forceEntry Optional parent ForceEntryVO for forceEntry condition evaluation
     * @deprecated Mutates shared VOs causing persistent state bugs. Use EvaluationContext.getOrEvaluate() instead.
     */
    @Deprecated(
        message = "Mutates shared VOs causing persistent state bugs. Use EvaluationContext.getOrEvaluate() instead.",
        replaceWith = ReplaceWith("resources.getEvaluationContext(forceEntry).getOrEvaluate(entry)",
            "com.selvivia.forcescore.evaluation.EvaluationContext")
    )
    fun applyDefaultModifiers(
        entry: SelectionEntryVO,
        resources: RosterEditingResources? = null,
        forceEntry: ForceEntryVO? = null
    ): SelectionEntryVO {

        // The entry is changed in place and returned. Modifiers run in list order, so when several
        // pass for the same field, the last one wins. Null modifiers leave the entry unchanged.
        entry.modifiers?.forEach { modifier ->
            // Only modifiers whose conditions pass are applied
            if (com.selvivia.forcescore.utils.ConditionEvaluator.shouldApplyModifier(modifier, forceEntry)) {
                // Modifier types other than "set-primary" and "set" are ignored here.
                when (modifier.type) {
                    "set-primary" -> {
                        // Category modifier: add/set primary category link
                        if (modifier.field == "category") {
                            // "set-primary" acts only on the "category" field. Any other field is
                            // ignored.
                            applyCategoryModifier(entry, modifier, true, resources)
                        }
                    }

                    "set" -> {
                        when (modifier.field) {
                            "category" -> {
                                applyCategoryModifier(entry, modifier, false, resources)
                            }

                            "hidden" -> {
                                // Visibility modifiers with roster-counting conditions are deferred
                                // to the visibility check; the rest are applied here.
                                // Only modifiers without an affects target apply to this entry.
                                if (modifier.affects.isNullOrBlank()) {
                                    // A deferred modifier leaves entry.hidden untouched, so the
                                    // value applied here is whatever earlier modifiers or the
                                    // source data set.
                                    if (!hasRosterCountingConditions(modifier)) {
                                        // Modifiers with no conditions reach this branch, because
                                        // hasRosterCountingConditions returns false for them.
                                        applyHiddenModifier(entry, modifier)
                                    } else {
                                        ForcesLog.d("    Deferring hidden modifier (has roster-counting conditions) - will evaluate in visibility check")
                                    }
                                }
                            }

                            else -> {
                                // Constraint modifiers (field=type/min/max/etc) - evaluated during constraint checking
                                ForcesLog.d(
                                    "    Skipping constraint modifier (field=${modifier.field}, value=${modifier.value}) " +
                                            "- constraints evaluated during validation"
                                )
                            }
                        }
                    }
                }
            }
        }
        return entry
    }

    /**
     * Check if a modifier has conditions that count roster-level selections (a counting condition type
     * with an empty field, field='selections' or field='forces').
     *
     * Modifiers with localConditionGroups also have roster-counting conditions and should be deferred.
     */
    private fun hasRosterCountingConditions(modifier: ModifierVO): Boolean {
        // Check if this is specifically a "count selections" condition
        val countingConditionTypes = setOf("atLeast", "lessThan", "atMost", "equalTo", "greaterThan")

        // Check for localConditionGroups - these need full roster context
        if (!modifier.localConditionGroups.isNullOrEmpty()) {
            // Local condition groups always defer, whatever conditions they contain.
            return true
        }

        // Helper to check if a condition is counting roster selections
        fun ConditionVO.isCountingRosterSelections(): Boolean {
            // Both the type and the field must match. A counting type with any other field does
            // not count as roster-level.
            return type.let { it in countingConditionTypes } &&
                    (field.isEmpty() || field == "selections" || field == "forces")
        }

        // Check direct conditions
        modifier.conditions?.forEach { condition ->
            if (condition.isCountingRosterSelections()) {
                // Non-local return: it leaves hasRosterCountingConditions, not just the forEach.
                return true
            }
        }

        // Check conditionGroups
        modifier.conditionGroups?.forEach { group ->
            group.conditions?.forEach { condition ->
                if (condition.isCountingRosterSelections()) {
                    return true
                }
            }
        }

        // False also when conditions and conditionGroups are null or empty.
        return false
    }

    /**
     * Applies constraint modifiers (type/min/max modifications).
     * Note: Constraint modifiers are evaluated during constraint checking, not here.
     */
    private fun applyConstraintModifier(entry: SelectionEntryVO, modifier: ModifierVO) {
        val constraintId = modifier.field
        val newValue = modifier.value

        entry.constraints?.forEach { constraint ->
            if (constraint.id == constraintId) {
                constraint.value = newValue
            }
        }
    }

    /**
     * Applies a hidden modifier to set hidden = true/false.
     */
    private fun applyHiddenModifier(entry: SelectionEntryVO, modifier: ModifierVO) {
        val hiddenValue = modifier.value
        // The value is copied as-is, with no parsing into a boolean.
        entry.hidden = hiddenValue
    }

    /**
     * Applies a category modifier by adding a category link if it doesn't exist.
     *
     * @param entry The entry to modify
     * @param modifier The category modifier whose value is the id of the category entry
     * @param isPrimary If true, set this category as primary and demote others to secondary
     * @param resources Optional RosterEditingResources for category name lookup
     */
    private fun applyCategoryModifier(
        entry: SelectionEntryVO,
        modifier: ModifierVO,
        isPrimary: Boolean,
        resources: RosterEditingResources?
    ) {
        // The modifier value is a category entry id. It is matched against each link's targetId.
        val categoryId = modifier.value

        // Initialize category links if needed
        if (entry.categoryLinks == null) {
            // Guarantees a list exists for the add below.
            entry.categoryLinks = ArrayList()
        }

        // Check if this category link already exists
        val existingLink = entry.categoryLinks?.find { it.targetId == categoryId }

        // For a non-primary "set" on an existing link nothing changes, so an existing primary flag
        // is kept.
        if (existingLink != null) {
            // Category link already exists - update primary flag if needed
            if (isPrimary) {
                existingLink.primary = "true"
                // Demote all other categories to secondary
                entry.categoryLinks?.forEach { link ->
                    if (link.targetId != categoryId) {
                        // Links that share this targetId keep their flag. Every other link becomes
                        // secondary.
                        link.primary = "false"
                    }
                }
            }
        } else {
            // Category link doesn't exist - create it
            val newCategoryLink = CategoryLinkVO().apply {
                // The id comes from entry id and category id, e.g. entry "e1" and category "c9"
                // give "e1-category-c9".
                id = "${entry.id}-category-$categoryId"
                targetId = categoryId
                primary = if (isPrimary) "true" else "false"
            }

            // Look up category name from shared category entries
            val categoryName = resources?.categoryEntries?.get(categoryId)?.name
            // The name stays unset when resources are null or the category id is not in
            // categoryEntries.
            if (categoryName != null) {
                newCategoryLink.name = categoryName
            }

            // Demote before adding, so the new link ends up as the only primary.
            if (isPrimary) {
                // Demote all existing categories to secondary before adding primary
                entry.categoryLinks?.forEach { link ->
                    link.primary = "false"
                }
            }

            // A non-primary add leaves the other links' primary flags untouched.
            entry.categoryLinks?.add(newCategoryLink)
        }
    }

    /**
     * Helper function to apply modifiers to a collection of entries.
     * Returns the same collection with modified entries.
     *
     * @param entries Collection of entries to process
     * @param resources Optional RosterEditingResources for category name lookup
     * @param forceEntry Optional parent ForceEntryVO for forceEntry condition evaluation
     */
    fun applyDefaultModifiersToEntries(
        entries: Collection<SelectionEntryVO>,
        resources: RosterEditingResources? = null,
        forceEntry: ForceEntryVO? = null
    ): Collection<SelectionEntryVO> {
        // Each entry is mutated in place. The returned collection is the same instance that was
        // passed in.
        entries.forEach { entry ->
            applyDefaultModifiers(entry, resources, forceEntry)
        }
        return entries
    }

    /**
     * Applies default modifiers to the given entry.
     * The entry is modified in place and returned; no copy is made.
     *
     * @param entry The entry to process
     * @param resources Optional RosterEditingResources for category name lookup
     * @param forceEntry Optional parent ForceEntryVO for forceEntry condition evaluation
     */
    fun applyDefaultModifiersToEntryCopy(
        entry: SelectionEntryVO,
        resources: RosterEditingResources? = null,
        forceEntry: ForceEntryVO? = null
    ): SelectionEntryVO {
        // Entries are mutable POJOs from serialization, so we modify in place.
        return applyDefaultModifiers(entry, resources, forceEntry)
    }
}
