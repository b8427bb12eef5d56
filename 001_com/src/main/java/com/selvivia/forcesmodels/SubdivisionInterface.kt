package com.selvivia.forcesmodels

import com.selvivia.bsparse.vo.ForceVO

interface SubdivisionInterface {
    val name: String
    val type: String
    var primaryCost: String
    /**
     * The default getter always returns null and the setter discards its value. An implementation
     * that doesn't override this never keeps a secondary cost.
     */
    var secondaryCost: String?
        get() = null
        set(value) {}

    var tertiaryCost: String?
    var subfaction: SelectionInterface?
    val units: List<GenericUnit>
    val gameSystem: GameSystem
    val selections: List<SelectionInterface>
    val rules: List<RuleInterface>
    var force: ForceVO
    var subdivisions: List<SubdivisionInterface>

    /** User-visible title for the force tree, honoring `force.customName`. */
    val effectiveName: String
        get() = force.customName?.trim()?.takeIf { it.isNotEmpty() } ?: name

    /** Detachment names for this force: its own subfaction name, if not blank. */
    val detachmentNames: List<String>
        get() {
            // A missing or blank subfaction name yields an empty list, never a blank entry.
            val own = subfaction?.name?.takeIf { it.isNotBlank() }
            return listOfNotNull(own)
        }

    fun subfactionDisplayName(): String?
}
