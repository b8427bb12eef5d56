package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.CostVO

/**
 * Models a group of one or more models from a single roster entry,
 * with its own weapon selections.
 */
data class ModelGroupInfo(
    val selectionId: String,
    val count: Int,
    val weaponSelections: List<SelectionOption> = emptyList(),
    val canRemove: Boolean = false,
    val mandatoryWeapons: List<SelectionOption> = emptyList(),
    val selectableWeapons: List<WeaponGroupOption> = emptyList(),
    /** Unit name, or null when not set. */
    val name: String? = null,
    val minCount: Int? = null,
    val maxCount: Int? = null,
    /** Roster entry ID, or null when not set. */
    val entryId: String? = null,
    /** Selection this group was split from, or null when not set. */
    val parentSelectionId: String? = null,
    /** Pool group this entry belongs to, or null when not set. */
    val poolGroupId: String? = null,
    /** Per-model cost entries. Null when no costs are present. */
    val costs: List<CostVO>? = null,
    /** True when this group can be split. */
    val canSplit: Boolean = false
) {
    /** Per-model points label, e.g. "70 pts" or "30 PL". First non-zero cost in costs. */
    val perModelCostLabel: String?
        get() {
            // Values that fail to parse count as zero and are skipped, so having no positive cost
            // gives null.
            val cost = costs?.firstOrNull { (it.value.toDoubleOrNull() ?: 0.0) > 0.0 } ?: return null
            val value = cost.value.toDoubleOrNull() ?: return null
            // An empty cost name falls back to the points unit.
            val unit = cost.name.ifEmpty { "pts" }
            // Fractions are truncated, not rounded: a value of "72.9" shows as "72 pts".
            return "${value.toInt()} $unit"
        }

    /** True when any of this group's selectable weapon options is violated. */
    val hasWeaponViolation: Boolean
        get() = selectableWeapons.any { it.isViolated }

    /** True when this group has a real roster selection (not a pool placeholder). */
    val hasRealSelection: Boolean
        get() = selectionId.isNotEmpty() && !selectionId.startsWith(PLACEHOLDER_PREFIX)

    companion object {
        // Selection IDs with this prefix mark pool placeholders, which hasRealSelection treats as
        // not real.
        const val PLACEHOLDER_PREFIX = "__pool_placeholder_"
    }
}
