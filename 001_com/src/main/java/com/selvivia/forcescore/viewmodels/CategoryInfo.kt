/*
 * Per-category counts and limits plus an optional points budget.
 */
package com.selvivia.forcescore.viewmodels

data class CategoryInfo(
    val id: String,
    val name: String,
    val currentCount: Int,
    val maxLimit: Int,
    val hasUnlimitedMax: Boolean = false,
    val pointsCurrent: Int? = null,
    val pointsLimit: Int? = null,
    val pointsLimitPercent: Int? = null
) {
    fun isPointsBudgetExceeded(): Boolean {
        // Needs both points values non-null; hitting the limit exactly, such as 50 of 50, is not
        // exceeded.
        return pointsCurrent != null && pointsLimit != null && pointsCurrent > pointsLimit
    }
}
