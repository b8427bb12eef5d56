package com.selvivia.forcesmodels

/**
 * Reordering the constants changes their ordinal values and compareTo results.
 */
enum class RosterSummaryDetail {
    Default,
    Medium,
    Brief,
}
