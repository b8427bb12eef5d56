package com.selvivia.forcescore.validation

/**
 * The points budget a category declares via a `type="max"` cost constraint on its `<categoryLink>` —
 * an absolute cost limit or a percent of the army.
 *
 * @param costTypeId the cost type the budget caps — the constraint `field` (e.g. `"pts"`).
 * @param current    points spent on this category.
 * @param limit      the budget in points (a percent constraint × the army total, floored).
 * @param percent    the source percent when the constraint is percentage-based, else null.
 */
internal data class CategoryPointsBudget(
        val costTypeId: String,
        val current: Int,
        val limit: Int,
        val percent: Int?,
        val includeChildSelections: Boolean,
        val includeChildForces: Boolean
) {
    /**
     * Strictly greater: spending exactly the limit is allowed, so 500 of a 500-point budget is not
     * exceeded.
     */
    val isExceeded: Boolean get() = current > limit
}
