package com.selvivia.forcescore.meta.viewmodels

/**
 * Which detachments field a unit, ranked by [share].
 */
data class UnitDetachmentAffinity(
    val name: String,
    /**
     * Share of armies carrying this unit in this detachment.
     */
    val share: Float,
    /**
     * Distinct-army count carrying this unit.
     */
    val armiesWithUnit: Int,
    /**
     * Distinct-army count behind this detachment.
     */
    val detachmentArmies: Int,
)
