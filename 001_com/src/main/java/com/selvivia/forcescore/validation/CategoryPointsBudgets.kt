package com.selvivia.forcescore.validation

import com.selvivia.bsparse.vo.CategoryLinkVO
import com.selvivia.bsparse.vo.ConstraintVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.modifiers.CostFieldTotals
import kotlin.math.floor

/**
 * Points-budget categories: a `<categoryLink>` that declares a `<constraint type="max">` on a cost field
 * (an absolute value or a percent_value one).
 *
 * The spend math lives in [CostFieldTotals]; the army total and the category spend are supplied by callbacks.
 */
internal object CategoryPointsBudgets {

    /**
     * The budget `categoryLink` declares, evaluated against the current roster (absolute cost limit or
     * percent of the army), or null if it has no such constraint (a plain category or a `selections` count
     * limit). A percent constraint takes precedence; otherwise the first absolute constraint with a positive
     * value is used.
     *
     * @param rosterTotal   total roster cost of the field — the budget base for percent constraints.
     * @param categoryTotal points spent on the category for the field and the constraint's scope flags.
     */
    fun budgetFor(
        categoryLink: CategoryLinkVO,
        rosterTotal: (costTypeId: String) -> Double,
        categoryTotal: (costTypeId: String, includeChildSelections: Boolean, includeChildForces: Boolean) -> Double
    ): CategoryPointsBudget? {
        // Count limits on `selections` and constraints with a blank field are not points budgets,
        // so only cost-field constraints remain.
        val pointsConstraints = categoryLink.constraints.orEmpty()
            .filterIsInstance<ConstraintVO>()
            .filter { constraint -> constraint.field != "selections" && constraint.field.isNotBlank() }
        val costConstraints = pointsConstraints.filter { constraint -> constraint.type == "max" }
        if (costConstraints.isEmpty()) return null
        // A percent constraint wins whatever its value, even zero; the absolute fallback below
        // needs a value that parses and is above zero.
        val percentConstraint = costConstraints.firstOrNull { constraint -> constraint.percentValue == "true" }
        val nonPercentConstraint = costConstraints.firstOrNull { constraint ->
            constraint.percentValue != "true" && (constraint.value.toDoubleOrNull() ?: 0.0) > 0.0
        }
        // Null when there is no percent constraint and no positive absolute one, such as a lone
        // max of 0.
        val constraint = percentConstraint ?: nonPercentConstraint ?: return null
        val includeChildSelections = constraint.includeChildSelections == "true"
        val includeChildForces = constraint.includeChildForces == "true"
        // A percent constraint whose value does not parse yields no budget at all, rather than
        // falling back to an absolute constraint.
        val fraction = constraint.value.toDoubleOrNull() ?: return null
        val limit = if (constraint.percentValue == "true") {
            // Floored so the cap never passes the percentage: 25% of a 1990-point army gives
            // 497.5, capped at 497.
            floor(rosterTotal(constraint.field) * fraction / 100.0).toInt()
        } else {
            // An absolute value is truncated toward zero, so "250.9" caps at 250.
            fraction.toInt()
        }
        // Spend is truncated too, so 500.8 points counts as 500 and stays within a 500 cap.
        val current = categoryTotal(constraint.field, includeChildSelections, includeChildForces).toInt()
        return CategoryPointsBudget(
            constraint.field,
            current,
            limit,
            if (constraint.percentValue == "true") fraction.toInt() else null,
            includeChildSelections,
            includeChildForces
        )
    }

    /**
     * Builds the error for a category whose points budget is exceeded. When the budget was percent-derived,
     * the constraint's percentage is shown rather than a resolved points figure.
     */
    fun exceededError(
        categoryId: String,
        categoryName: String,
        costTypeId: String,
        current: Int,
        limit: Int,
        percent: Int?,
        forceId: String?
    ): ValidationError {
        // A percent budget shows its percentage, since the resolved points change with the army
        // total; the message still gives current/limit in points.
        val cap = percent?.let { "$it% of the army's points" } ?: "$limit points"
        return ValidationError(
            id = "points-budget-$categoryId",
            severity = ValidationError.Severity.ERROR,
            scope = ValidationScope.Category(categoryId, categoryName, forceId),
            message = "$categoryName may be at most $cap ($current/$limit pts)",
            constraintType = "cost_limit",
            expected = "0-$limit",
            actual = current.toString(),
            targetId = categoryId,
            targetName = categoryName,
            fieldPath = costTypeId,
            suggestion = "Remove ${current - limit} pts of $categoryName, or add points elsewhere"
        )
    }

    /**
     * Points spent on one category — the cost of the selections carrying a `<category>` whose id or entryId
     * matches [categoryId].
     *
     * @param includeChildSelections counts the whole selection tree; without it the costs of the child
     *  selections are subtracted.
     */
    fun categoryCost(
        selections: List<SelectionVO>?,
        categoryId: String,
        costTypeId: String,
        includeChildSelections: Boolean
    ): Double = (selections ?: emptyList())
        .filter { selection -> selection.categories?.any { c -> c.entryId == categoryId || c.id == categoryId } == true }
        .sumOf { selection ->
            if (includeChildSelections) CostFieldTotals.inSelectionTree(selection, costTypeId)
            else CostFieldTotals.inSelectionTree(selection, costTypeId) -
                CostFieldTotals.inSelections(selection.selections, costTypeId)
        }
}
