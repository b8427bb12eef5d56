package com.selvivia.forcescore.validation

import com.selvivia.bsparse.vo.ConstraintVO
import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.modifiers.CostFieldTotals

/**
 * Validates category-based constraints (categoryEntries [caps] and categoryLinks [memberships]).
 */
class CategoryValidator(private val resources: RosterEditingResources) {

    /**
     * Shares the same editing resources as this validator and turns each cap constraint into a
     * number, taking the category's modifiers, the force and the roster into account.
     */
    private val constraintResolver = ConstraintResolver(resources)

    /**
     * The catalogue caps are always checked; the force entry's category links are checked only
     * when a force entry is given, and their result is merged with the cap result.
     */
    fun validate(
        force: ForceVO,
        forceEntry: ForceEntryVO?,
        roster: RosterVO? = null,
    ): ValidationResult {
        // Runs before the null check, so a force with no force entry still gets its category caps
        // checked.
        val cap = validateCatalogueCategoryCaps(force, roster)
        if (forceEntry == null) return cap
        return validateForceEntryCategoryLinks(force, forceEntry).merge(cap)
    }

    /**
     * Checks force-scoped max constraints on catalogue [categoryEntries], either by counting
     * selections in the category or by summing a cost field.
     */
    private fun validateCatalogueCategoryCaps(
        force: ForceVO,
        roster: RosterVO?,
    ): ValidationResult {
        val errors = mutableListOf<ValidationError>()
        // Gathers the category entries of the main catalogue and of every linked catalogue;
        // distinctBy keeps the first entry for each id, so an entry from the main catalogue wins
        // over a linked one with the same id.
        val catalogueCategories = buildList {
            addAll(resources.catalogue?.categoryEntries.orEmpty())
            resources.linked.forEach { addAll(it.categoryEntries.orEmpty()) }
        }.distinctBy { it.id }

        for (category in catalogueCategories) {
            for (constraint in category.constraints.orEmpty()) {
                // Only force-scoped max constraints are caps here; min, exactly and other scopes
                // are skipped by this pass.
                if (constraint.type != "max" || constraint.scope != "force") continue
                val maxValue = constraintResolver.resolveConstraintValue(
                    constraint,
                    category.modifiers?.toList(),
                    force,
                    roster,
                )
                // A negative resolved value, such as -1, means the cap is off, so nothing is
                // counted.
                if (maxValue < 0) continue
                // Only the exact string "true" turns on counting of nested selections; any other
                // value, including null-like text, leaves it off.
                val includeChildren = constraint.includeChildSelections == "true"
                // The fields "selections" and "forces", or a blank field, mean the cap limits a
                // count of selections; any other field is treated as a cost type id and goes to
                // the cost branch below.
                if (constraint.field == "selections" || constraint.field == "forces" || constraint.field.isBlank()) {
                    val actual = countAnyCategory(
                        selections = force.selections,
                        categoryId = category.id,
                        includeChildren = includeChildren,
                    )
                    // The check is strict, so a count equal to the max passes: with max 3, a count
                    // of 3 is valid and 4 is an error.
                    if (actual > maxValue) {
                        ForcesLog.d(
                            "[CategoryValidator]   catalogue cap '${category.name}' max $maxValue exceeded: $actual",
                        )
                        errors += ConstraintViolation(
                            constraint = constraint,
                            scope = "force",
                            actualCount = actual,
                            minimumRequired = null,
                            maximumAllowed = maxValue,
                            targetEntryId = category.id,
                            targetEntryName = category.name,
                        ).toValidationError(
                            ValidationScope.Category(
                                categoryId = category.id,
                                categoryName = category.name,
                                forceId = force.id,
                            ),
                        )
                    }
                    // Skips the cost branch, because this constraint has already been handled as a
                    // count cap.
                    continue
                }
                // A percentage cap becomes points from the roster total for the same field: a
                // total of 1999 with maxValue 25 gives 1999 * 25 / 100.0 = 499.75, which toInt
                // truncates to 499.
                val capInPoints = if (constraint.percentValue == "true") {
                    val rosterTotal = CostFieldTotals.inRosterSelections(roster, constraint.field)
                    (rosterTotal * maxValue / 100.0).toInt()
                } else {
                    maxValue
                }
                val actualCost = CategoryPointsBudgets.categoryCost(
                    selections = force.selections,
                    categoryId = category.id,
                    costTypeId = constraint.field,
                    includeChildSelections = includeChildren,
                )
                // The category cost is truncated before the compare, so a cost of 500.9 against a
                // cap of 500 counts as 500 and passes.
                if (actualCost.toInt() > capInPoints) {
                    // The raw percentage is passed only for percentage caps, so the error can show
                    // both the percent and the point limit it came from.
                    errors += CategoryPointsBudgets.exceededError(
                        categoryId = category.id,
                        categoryName = category.name,
                        costTypeId = constraint.field,
                        current = actualCost.toInt(),
                        limit = capInPoints,
                        percent = if (constraint.percentValue == "true") maxValue else null,
                        forceId = force.id,
                    )
                }
            }
        }

        return ValidationResult(isValid = errors.isEmpty(), errors = errors)
    }

    /**
     * Adds up the number of matching selections, matching on either the category's entryId or its
     * id, with no primary-category check. A number that does not parse counts as 1. When children
     * are included, nested selections are searched whether or not their parent matched. For
     * example, a matching parent with number "2" and a matching child with "1" give 3.
     */
    private fun countAnyCategory(
        selections: List<SelectionVO>?,
        categoryId: String,
        includeChildren: Boolean,
    ): Int {
        var count = 0
        for (selection in selections.orEmpty()) {
            if (selection.categories?.any { it.entryId == categoryId || it.id == categoryId } == true) {
                count += selection.number.toIntOrNull() ?: 1
            }
            if (includeChildren) {
                count += countAnyCategory(selection.selections, categoryId, true)
            }
        }
        return count
    }

    /**
     * Checks only force-scoped constraints on the force entry's category links, and reports each
     * failed max, min or exactly constraint as a category-scoped error.
     */
    private fun validateForceEntryCategoryLinks(
        force: ForceVO,
        forceEntry: ForceEntryVO,
    ): ValidationResult {
        val errors = mutableListOf<ValidationError>()

        ForcesLog.d("[CategoryValidator] Validating force '${force.name}' (entryId: ${force.entryId})")
        ForcesLog.d("[CategoryValidator]   ForceEntry: ${forceEntry.name} with ${forceEntry.categoryLinks?.size ?: 0} category links")
        ForcesLog.d("[CategoryValidator]   Force has ${force.selections?.size ?: 0} selections")

        forceEntry.categoryLinks?.forEach { categoryLink ->
            ForcesLog.d("[CategoryValidator]   Category link: ${categoryLink.name} (targetId: ${categoryLink.targetId})")
            ForcesLog.d("[CategoryValidator]     Constraints: ${categoryLink.constraints?.size ?: 0}")

            categoryLink.constraints?.forEach { constraint ->
                ForcesLog.d("[CategoryValidator]     Constraint: type=${constraint.type}, value=${constraint.value}, scope=${constraint.scope}")

                // Constraints with any other scope are ignored here.
                if (constraint.scope == "force") {
                    // Counts top-level selections only, and each one counts once whatever its
                    // number is, unlike countAnyCategory.
                    val categorySelectionCount = countSelectionsInCategory(force, categoryLink.targetId)
                    ForcesLog.d("[CategoryValidator]     Category count for '${categoryLink.name}': $categorySelectionCount")

                    val violation = checkCategoryConstraint(
                        constraint = constraint,
                        actualCount = categorySelectionCount,
                        categoryId = categoryLink.targetId,
                        categoryName = categoryLink.name ?: "Unknown Category",
                    )
                    if (violation != null) {
                        // For a max violation the required value logged is null, because only
                        // maximumAllowed is set.
                        ForcesLog.d("[CategoryValidator]     VIOLATION: ${violation.constraint.type} constraint failed (actual: ${violation.actualCount}, required: ${violation.minimumRequired})")
                        val scopeInfo = ValidationScope.Category(
                            categoryId = categoryLink.targetId,
                            categoryName = categoryLink.name ?: "Unknown Category",
                            forceId = force.id,
                        )
                        errors.add(violation.toValidationError(scopeInfo))
                    }
                }
            }
        }

        return ValidationResult(
            isValid = errors.isEmpty(),
            errors = errors,
        )
    }

    /**
     * Returns 0 when the force has no selections list.
     */
    private fun countSelectionsInCategory(force: ForceVO, categoryId: String): Int =
        force.selections?.count { selection ->
            hasCategory(selection, categoryId)
        } ?: 0

    /**
     * A selection counts for a category only when the link is marked primary. The selection's own
     * categories are checked first; if none match, the catalogue entry's category links are
     * checked.
     */
    private fun hasCategory(selection: SelectionVO, categoryId: String): Boolean {
        ForcesLog.d("[CategoryValidator]       Checking selection '${selection.name}' for category '$categoryId'")
        ForcesLog.d("[CategoryValidator]         Selection categories: ${selection.categories?.map { "${it.name}(id=${it.id}, entryId=${it.entryId}, primary=${it.primary})" }}")

        val categoryMatch = selection.categories?.any { c ->
            (c.id == categoryId || c.entryId == categoryId) && c.primary?.lowercase() == "true"
        } ?: false

        if (categoryMatch) {
            ForcesLog.d("[CategoryValidator]         MATCH via direct category (id or entryId match)")
            return true
        }

        // If not found directly, check linked selection entries
        // Look up by the last segment after ::, falling back to the full entryId
        val entryIdToCheck = selection.entryId.split("::").lastOrNull() ?: selection.entryId
        // Shared entries are looked up before root entries, so when both have the same key the
        // shared entry is used.
        val entry = resources.sharedSelectionEntries[entryIdToCheck] ?: resources.rootSelectionEntries[entryIdToCheck]
        ForcesLog.d("[CategoryValidator]         Entry lookup for '$entryIdToCheck': ${entry?.name ?: "NOT FOUND"}")
        ForcesLog.d("[CategoryValidator]         Entry categoryLinks: ${entry?.categoryLinks?.map { "${it.name}(${it.targetId}, primary=${it.primary})" }}")

        // Unlike the direct check above, this comparison is case-sensitive: only the exact string
        // "true" marks a link as primary.
        val entryMatch = entry?.categoryLinks?.any { it.targetId == categoryId && it.primary == "true" } ?: false

        if (entryMatch) {
            ForcesLog.d("[CategoryValidator]         MATCH via entry category link")
        } else {
            ForcesLog.d("[CategoryValidator]         NO MATCH")
        }

        return entryMatch
    }

    private fun checkCategoryConstraint(
        constraint: ConstraintVO,
        actualCount: Int,
        categoryId: String,
        categoryName: String,
    ): ConstraintViolation? {
        // The value is parsed as a double and then truncated, so "2.0" becomes 2 and "2.7" becomes
        // 2; a value that does not parse yields no violation at all.
        val requiredValue = constraint.value.toDoubleOrNull()?.toInt() ?: return null

        return when (constraint.type) {
            "max" -> {
                // A max of -1 means unlimited and never fails; otherwise a count above the value
                // fails, and a count equal to it passes.
                if (actualCount > requiredValue && requiredValue != -1) {
                    ConstraintViolation(
                        constraint = constraint,
                        scope = "force",
                        actualCount = actualCount,
                        minimumRequired = null,
                        maximumAllowed = requiredValue,
                        targetEntryId = categoryId,
                        targetEntryName = categoryName,
                    )
                } else {
                    null
                }
            }

            "min" -> {
                // A count equal to the minimum passes; with min 1, no matching selection fails
                // with actual 0.
                if (actualCount < requiredValue) {
                    ConstraintViolation(
                        constraint = constraint,
                        scope = "force",
                        actualCount = actualCount,
                        minimumRequired = requiredValue,
                        maximumAllowed = null,
                        targetEntryId = categoryId,
                        targetEntryName = categoryName,
                    )
                } else {
                    null
                }
            }

            "exactly" -> {
                // Any count other than the value fails, and the violation reports the value as
                // both the minimum and the maximum.
                if (actualCount != requiredValue) {
                    ConstraintViolation(
                        constraint = constraint,
                        scope = "force",
                        actualCount = actualCount,
                        minimumRequired = requiredValue,
                        maximumAllowed = requiredValue,
                        targetEntryId = categoryId,
                        targetEntryName = categoryName,
                    )
                } else {
                    null
                }
            }

            else -> null
        }
    }
}
