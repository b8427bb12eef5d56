/*
 * Groups top selection records under the field they belong to.
 */
package com.selvivia.forcescore.tournaments.models

data class BCPTopSelectionGroup(
    val field: String,
    val selections: List<BCPTopSelectionDTO>
)
