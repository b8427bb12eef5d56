package com.selvivia.forcesmodels.scoring

/**
 * One line of a system's scoring-rules reference sheet: a short [label] for
 * the scoring category plus a [detail] line describing it.
 */
data class ScoringRuleLine(
    val label: String,
    val detail: String
)
