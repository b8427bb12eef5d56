/*
 * Derives header counts and limit violations for a weapon option group, preferring the container
 * count and limits when a container count is set, and otherwise summing option selections against
 * the group limits.
 */
package com.selvivia.forcescore.viewmodels

/**
 * Weapon options of a selection group, with the count limits of the group and
 * of its container.
 */
data class WeaponGroupOption(
    val groupId: String,
    val groupName: String,
    val options: List<SelectionOption>,
    val selectedOptionId: String?,
    val groupMin: Int? = null,
    val groupMax: Int? = null,
    val flatten: Boolean = false,
    val containerCount: Int? = null,
    val containerMin: Int? = null,
    val containerMax: Int? = null
) {
    companion object {
        const val NONE_OPTION_ID = "__none__"
    }
    fun getSelectedCount(): Int = options.count { it.isSelected && it.selectionEntry != null }
    /**
     * Options lacking a selection entry are skipped; others add currentSelections, or 1 when
     * merely selected.
     */
    val totalSelectedCount: Int get() = options.filter { it.selectionEntry != null }.sumOf { it.currentSelections ?: (if (it.isSelected) 1 else 0) }
    val headerCount: Int get() = containerCount ?: totalSelectedCount
    val headerMax: Int get() = containerMax ?: groupMax ?: 1
    val isViolated: Boolean get() {
        if (containerCount != null) {
            if (containerMin != null && containerCount < containerMin) return true
            // A negative containerMax disables the upper bound.
            if (containerMax != null && containerMax >= 0 && containerCount > containerMax) return true
            return false
        }
        val total = totalSelectedCount
        if (groupMin != null && total < groupMin) return true
        if (groupMax != null && total > groupMax) return true
        // Without group limits, the group is violated only when no option with an entry is
        // selected.
        if (groupMin == null && groupMax == null) return getSelectedCount() == 0
        return false
    }
}
