/*
 * Pairs a group's selection bounds and count with a display label.
 */
package com.selvivia.forcescore.viewmodels

// Constraint display data
data class GroupConstraintInfo(
    val min: Int,
    val max: Int?,
    val current: Int,
    val isViolated: Boolean
) {
    fun constraintCountText(): String {
        return when {
            // Checked first so equal bounds show one number, e.g. (1/2) not (1/2-2).
            max == min -> "$current selected ($current/$max)"
            max != null -> "$current selected ($current/$min-$max)"
            min > 0 -> "$current selected ($current/$min+)"
            else -> "$current selected"
        }
    }
}
