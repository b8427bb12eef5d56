/*
 * Carries a roster's name, catalogue names, cost and notes; only catalogueNames is non-null.
 */
package com.selvivia.forcesmodels

data class DerivedRosterMeta(
    val rosterName: String?,
    val catalogueNames: String,
    val cost: String?,
    val notes: String?
)
